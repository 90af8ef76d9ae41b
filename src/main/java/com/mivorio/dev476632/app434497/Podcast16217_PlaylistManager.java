/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll the static
 * isLoading, isSaving and isExpanding helpers without binding to the service. The playlist from a
 * successful load or expand is kept in a static field that later EXPAND and SAVE requests read, so
 * a LOAD must succeed before either can act. Cancel requests are caught on the main thread in
 * onStartCommand, which flags the current loader or builder while the worker is still busy.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16217_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate and used by every broadcast, so results only reach receivers registered
	 * through LocalBroadcastManager in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the result outlives this service instance; the worker thread writes it and other
	 * components read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast copy its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so once true every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";
	private static final String INTENT_PREFIX = "com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";

	public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast16217_PlaylistManager.ACTION_LOAD, null, context, Podcast16217_PlaylistManager.class);
		intent.putExtra(Podcast16217_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast16217_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);				
		return intent;
	}

	/**
	 * Creates the service with a named worker thread.
	 */
	public Podcast16217_PlaylistManager() {
		super("Podcast16217_PlaylistManager");
	}
	
	/**
	 * Gets the {@link Playlist} that was loaded by the PlayListManager. 
	 * 
	 * @return the playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf, so it must match a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null && sp.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Determines if the PlayListManager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the PlayListManager is currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading here, as it does in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the PlayListManager is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the prefix applied to the actions and broadcasts used to communicate with the PlaylistManager.
	 * 
	 * @return Prefix applied to the action and broadcast values used with PlayListManager Intents.
	 */
	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * Sets the playlist that was loaded.
	 *
	 * @param loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast16217_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {		
		// Stop loading or saving
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop expanding
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();			
		}
		super.onDestroy();
    }
	
	/**
	 * Handles a cancel request right away instead of queueing it for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Note that we asked to cancel and stop PlaylistManager
				cancelled = true;
				// Stop loading or saving
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Stop expanding
				if (expander != null) expander.cancel();
				stopSelf(); // this will cause a call to onDestroy
			}			
		}
		// Cancel intents are still passed on and queued; onHandleIntent does nothing with them
		// when they come up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status to LOADING
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to 86,400,000 ms, which is 24
				// hours; createLoadIntent passes 0 instead.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING through
				// the error broadcast.
				if (filename != null && !"".equals(filename)) {
					// Load the Playlist from disk
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMS);
					// Cancellation is checked before the result, so a cancel wins even if
					// loadPlaylist returned a playlist. The expander check also covers a builder
					// left over from an earlier expand in this service instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Broadcast Playlist is loaded
						if (loadedPlaylist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Stored before the broadcast is sent so receivers calling
			    			// getLoadedPlaylist already see the new playlist.
			    			Podcast16217_PlaylistManager.loadedPlaylist = loadedPlaylist;
			    			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			    			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			    			broadcastManager.sendBroadcast(playlistIntent);
						} 						
					} else {
						// Playlist could not be loaded 
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// This carries the status loadPlaylist left behind, such as STALE,
		    			// NOT_FOUND or ERROR_LOADING.
		    			playlistIntent.putExtra(EXTRA_STATUS, status.name());
		    			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(playlistIntent);	    				    			
					}					
				} else {
					// Filename wasn't provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// Expand previously load Playlist
    			Playlist oldPlaylist = loadedPlaylist;    			
    			// EXPAND works on whatever the last successful LOAD or EXPAND stored in the static
    			// field; with none, it fails at once without touching resources.
    			if (oldPlaylist == null) {
    				// Nothing was loaded to expand
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
				Playlist expandedPlaylist = null;
				String oldPlaylistId = oldPlaylist.id;
    			// Each missing resource-id extra defaults to 0, which is not a valid resource id,
    			// so all four arrays must be supplied or getStringArray throws
    			// Resources.NotFoundException.
    			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);    			
    			// A null filename passes this test; savePlaylist then rejects it and reports
    			// ERROR_SAVING.
    			boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);
    			
				// Checked once before building; a cancel arriving during addTracks or build is
				// caught afterwards through expander.isCancelled().
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
	    			if (resources != null) {
	    				// Assigned to the volatile field before building so onStartCommand and
	    				// onDestroy can cancel it mid-build.
	    				expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
								oldPlaylist.name);
	    				if (expander != null) {
	    					String[] resFiles = resources.getStringArray(filesId);
	    					String[] resTitles = resources.getStringArray(titlesId);
	    					String[] resDescriptions = resources.getStringArray(descriptionsId);
	    					String[] resTrackTypes = resources.getStringArray(trackTypesId);
	    					Playlist.PlaylistBuilder builder = expander;
	    					// Metadata is copied from the loaded playlist so only the track list
	    					// differs in the result.
	    					builder.link = oldPlaylist.link;
	    					builder.author = oldPlaylist.author;
	    					builder.category = oldPlaylist.category;
	    					builder.description = oldPlaylist.description;
		        			expandedPlaylist = builder.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();		        			
	    				}							    			
	    			}
				}
    			
    			// As in the LOAD path, cancellation takes precedence over a built result.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, oldPlaylistId);   				 
    			} else if (expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			AudioService.onPlaylistExpanded(oldPlaylist);
	    			
	    			// Broadcast Playlist was expanded
					if (expandedPlaylist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Replaces the stored playlist before broadcasting, so receivers and a
		    			// later SAVE get the expanded one from getLoadedPlaylist.
		    			Podcast16217_PlaylistManager.loadedPlaylist = expandedPlaylist;
		    			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(playlistIntent);
					}
	    			
	    			// Save new Playlist
	    			if (saveAfter) {
	    				savePlaylist(expandedPlaylist, filename);
	    			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, oldPlaylistId);
    			}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status to SAVING
				setStatus(PlaylistStatus.SAVING);
				
    			// SAVE writes whatever playlist is currently stored, which is null before any
    			// successful LOAD; savePlaylist then reports ERROR_SAVING.
    			Playlist oldPlaylist = loadedPlaylist;    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(oldPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}
	
	/**
	 * Returns the parsed playlist only when the file loaded without cancel or failure and is fresh
	 * enough; other paths return null and leave a status that tells why, except a cancel without
	 * failure, which leaves LOADING for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		try {
			// Load Playlist file from disk
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				// Age is measured from when loading began, so the time the read itself takes does
				// not count toward it.
				final long loadStartTime = System.currentTimeMillis();
				playlistFile.load(this, filename);				
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Check age of file
					long fileAge = loadStartTime - playlistFile.timestamp;
					// Example: with maxAge 86,400,000, a file stamped 90,000,000 ms before the
					// load started is STALE, and one stamped 1,000 ms ahead of the clock gives a
					// negative age and is also STALE. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						// Playlist is too old to use
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parse the playlist and hand it to the audio service
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Broadcasts SAVED only after save returns without throwing; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast that
	 * carries the filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save Playlist file to disk
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast Playlist was saved
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} 
		
		// Save could not be completed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory copy first and then persists it, so both agree once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFKEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);			    			
		broadcastManager.sendBroadcast(playlistIntent);
	}
	
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when not
	 * null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}   			
		broadcastManager.sendBroadcast(errorIntent);
	}

    /**
     * Mode 0 is MODE_PRIVATE; commit() blocks until the value is written, so the stored status is
     * current when setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, 0);
    	if (sp != null) {
    		SharedPreferences.Editor spEditor = sp.edit();
    		if (spEditor != null) {
    			spEditor.putString(key, status.name());
    			spEditor.commit();
    		}
    	}
    }
}
