/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Every step records a PlaylistStatus both in the status field and in shared preferences, so the
 * static isLoading, isExpanding and isSaving checks work from any context, even when the service
 * is not running. The static currentPlaylist is the shared hand-off point: a load sets it, an
 * expand reads and replaces it, and a save writes it out. A cancel request is handled in
 * onStartCommand on the main thread. It marks the loader, the builder and the cancelled flag, and
 * the worker checks these after each step returns.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves the current playlist and reports the results with
 * local broadcasts.
 */
public class Podcast10726_PlaylistManager extends IntentService {
    /**
     * These extra keys are used both on request intents and on the result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.ERROR";
    
	public static final String SHARED_PREFS = "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder and loader in use are kept in fields so that cancel handling and onDestroy,
     * which run on the main thread, can reach them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /**
     * Nothing in this class clears this flag. Once a cancel arrives, every later request handled
     * by this instance sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist belongs to the class rather than to one service instance, and
     * callers can read it without binding to the service.
     */
    private static Playlist  currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Reads the persisted status rather than the field, so the answer holds across service
	 * instances. EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	private LocalBroadcastManager broadcastManager;

	public Podcast10726_PlaylistManager() {
		super("Podcast10726_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, so every broadcast
		// helper can rely on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A running save is left to finish. A pending or running load is cancelled by setting its
		// state directly. The expander is cancelled whatever the status is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null) {
				if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
    	if (this.playlistExpander != null) {
    		if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
    			this.playlistExpander.cancel();
    		}
    	}
        super.onDestroy();
	}

	/**
     * Creates an intent that loads the playlist from the given file regardless
     * of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the expiry test in loadPlaylist, which only applies it when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL act
    	// at once instead of waiting behind the request in progress. The queued CANCEL intent
    	// later matches no branch in onHandleIntent.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if (this.playlistStore != null) {
    				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    	    	if (this.playlistExpander != null) {
    	    		this.playlistExpander.cancel();
    	    	}
    	    	stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Test for expired playlist
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is tested after the load returns and wins even if a playlist
					// was produced, so that result is dropped.
					if (this.cancelled
							|| (this.playlistStore != null && this.playlistStore.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else
					if (playlist != null) {
						// Loading the playlist was successful
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is assigned before sending, so receivers can call
						// getCurrentPlaylist. The status stays FRESH, as loadPlaylist set it.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// Send a broadcast to indicate that the playlist was not loaded
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Filename is not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
	    		if (playlist != null) {
	    			final String currentPlaylistId = playlist.id;
	    			Playlist expandedPlaylist = null;
					// Each resource id defaults to 0, and getStringArray throws for an id that
					// does not exist, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this test because "".equals(null) is false. With the
		    		// flag set, savePlaylist then rejects it and reports ERROR_SAVING.
		    		final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    		// A cancel that arrived before building starts ends the request here, and no
    	    		// builder is created.
    	    		if (this.cancelled) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			sendErrorBroadcast(null, playlist.id);
    	    			return;
    			    } else
    			    	if (playlist != null) {
    	    			Resources res = getResources();
    	        		if (res != null) {
    	        			// The builder keeps the current id and name and copies the metadata.
    	        			// It then appends tracks from the four arrays, which are read as
    	        			// parallel lists.
    	        			this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    	        			if (this.playlistExpander != null) {
    	        				final String[] files = res.getStringArray(filesResId);
    	        				final String[] titles = res.getStringArray(titlesResId);
    	        				final String[] descriptions = res.getStringArray(descriptionsResId);
    	        				final String[] trackTypes = res.getStringArray(trackTypesResId);
    	        				this.playlistExpander.description = playlist.description;
    	        				this.playlistExpander.author = playlist.author;
    	        				this.playlistExpander.link = playlist.link;
    	        				this.playlistExpander.imageUrl = playlist.imageUrl;
    	        				expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
    	        			}
    	        		}
    	    		}
	    			// A cancel during building takes precedence over any playlist that the build
	    			// returned.
	    			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				sendErrorBroadcast(null, currentPlaylistId);
	    			} else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(playlist);
	    				final Intent broadcast = new Intent();
	    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The playlist is replaced before the broadcast and before the save, so
	    				// receivers and the saved file both see the expanded tracks under the same
	    				// id.
	    				currentPlaylist = expandedPlaylist;
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcast);

	    				// The save runs on the same worker thread after the broadcast. The status
	    				// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	    				if (save) {
		    				savePlaylist(expandedPlaylist, filename);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				sendErrorBroadcast(null, currentPlaylistId);
	    			}
	    		} else {
	    			// No playlist to expand
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			sendErrorBroadcast(null, null);
	    		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if there is no
            	// current playlist or no filename.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the store ends in
     * ERROR_SAVING plus an error broadcast. Only a save that completes leads to SAVED and the
     * saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field is written first and then the preference, so sendErrorBroadcast, which reads the
	 * field, always reports the newest status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}

	/**
	 * The time is taken before the load and compared with the stored timestamp. For example, with
	 * maxAge 86,400,000 and a timestamp two days old, the age is 172,800,000, so the status is
	 * STALE and the result is null. A negative age, meaning a timestamp in the future, is also
	 * treated as stale. Only a fresh playlist is materialised and passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// When the load was cancelled or failed, the result stays null. A cancel leaves
				// the status LOADING; a failure sets ERROR_LOADING.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					final long age = now - this.playlistStore.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    public static String getPrefix() {
    	return SHARED_PREFS + '.';
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// The enum name is stored so readStatus can turn it back into a value with
    			// valueOf.
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call made after setStatus returns
    			// sees the new value.
    			editor.commit();
    		}
    	}
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
            	result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
    	}
    	return result;
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
    	final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, so receivers can tell a cancel from a failure. The
		// filename and playlist id are added only when they are not null.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
    	final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }
    
}
