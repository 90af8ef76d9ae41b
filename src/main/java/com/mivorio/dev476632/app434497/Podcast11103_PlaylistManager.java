/*
 * Runs playlist work in the background: loading a saved playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. The result of
 * each step goes to the static current playlist and out as a local broadcast whose action starts
 * with the action prefix. A status value is stored in SharedPreferences so other components can
 * read it through the static getters without binding to the service. EXPAND and SAVE work on
 * whatever current playlist a previous LOAD, EXPAND or setCurrentPlaylist left behind. A CANCEL
 * intent is handled on arrival in onStartCommand and flags the loader, builder and service so
 * running or queued work stops.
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

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE in one instance never overlap.
 */
public class Podcast11103_PlaylistManager extends IntentService {

	/**
	 * Also the start of every broadcast action, and, without its trailing dot, the
	 * SharedPreferences file name used for the status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix, separate from the action prefix, so senders and receivers must
     * use these constants rather than the action prefix.
     */
    private static final String EXTRA_NAME_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate, before any intent is handled, so every broadcast sender can use it.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives this service instance and can be read through getCurrentPlaylist after
     * the service has stopped itself.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Kept in fields so a CANCEL intent or onDestroy can reach the loader or builder that the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

	public Podcast11103_PlaylistManager() {
		super("Podcast11103_PlaylistManager");
	}

	/**
	 * The intent names this class explicitly, so it starts this service and carries the LOAD
	 * action and the file name.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast11103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 for max age disables the age check; the saved file is used however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); 
	    return intent;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance, so LOAD and EXPAND intents this
                // instance handles afterwards report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent matches none of its branches
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is missing; createLoadIntent always puts 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAge);

            // Checked after loading because a CANCEL can arrive while load is running; any of the
            // three flags turns the result into CANCELLED_LOADING.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, for example NOT_FOUND, STALE or
                // ERROR_LOADING.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent2);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            final String playlistId = playlist.id;

            Playlist expanded = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes the empty-string test; savePlaylist then reports
            // ERROR_SAVING instead of saving.
            boolean saveAfterExpanding = !"".equals(saveAfterExpandingFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else if (playlist != null){
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {

                        // Each resource id extra must name a string-array; getStringArray throws
                        // Resources.NotFoundException for an unknown id such as the default 0.
                        String[] files_all = res.getStringArray(filesResId);
                        String[] titles_all = res.getStringArray(titlesResId);
                        String[] descriptions_all = res.getStringArray(descriptionsResId);
                        String[] trackTypes_all = res.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;

                        expanded = expander.addTracks(files_all, titles_all, descriptions_all, trackTypes_all).build();
                    }
                }
            }

            // Checked after build because a CANCEL can arrive while tracks are being added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers see the expanded playlist, and a
                    // later SAVE intent saves it.
                    currentPlaylist = expanded;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, saveAfterExpandingFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent reaches the worker; a null
            // playlist or file name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public void onDestroy() {
        // stop unfinished work
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // ========================================================================= info
    
    /**
     * @return current status of PlaylistManager, persisted in SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 
	     // Same file name as putStatus: the action prefix without its trailing dot,
	     // "com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager".
	     SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
	    		 Context.MODE_PRIVATE);
	
	     if (prefs != null && prefs.contains("STATUS")) {
	     	String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	     	// valueOf throws IllegalArgumentException when the stored text is not a PlaylistStatus
	     	// name.
	     	status = PlaylistStatus.valueOf(statusStr); 
	     }
	     
	     return status;
	 }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	// Reads the stored status, so this reflects the last status written even when no service
    	// instance is running.
    	PlaylistStatus status = getStatus(cw);
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
   		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
   		return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast11103_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// ------------------------------------------------------------------------- operations
	
    /**
     * Saves the playlist to the given file and reports the result by broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
    	}
        setStatus(PlaylistStatus.SAVING);
    	
    	// Stored in the shared loader field so the onDestroy check sees which loader is in use.
    	loader = new Playlist.PlaylistLoader(playlist); 
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            // Tell listeners the playlist was saved
            sendSavedBroadcast(fileName);

            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only after save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }
    
    /**
     * Loads the playlist saved in the given file.
     *
     * @return the playlist, or null when the file is missing, older than maxAge (if maxAge > 0) or unreadable
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                // The timestamp the loader holds after this call is compared below with the time
                // loading started.
                loader.load(this, fileName);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved data: with maxAge 86400000 and a timestamp 7200000 ms
                    // before loadStart, the age 7200000 lies in range, so the playlist is FRESH;
                    // an age of 90000000 gives STALE.
                    long ms_loadTime = loadStart - loader.timestamp;
                    
                    // A maxAge of 0 or less accepts the file however old it is; a negative age, a
                    // timestamp later than loadStart, is otherwise treated as stale.
                    if (maxAge <= 0 || (ms_loadTime >= 0 && ms_loadTime <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio service is told only about a playlist that was accepted as
                        // fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }               
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;     
    }

    // ------------------------------------------------------------------------- status
    private void setStatus(PlaylistStatus newStatus) {
    	// The field feeds the status extra of the error broadcasts; the stored copy serves the
    	// static getters.
    	status = newStatus;
        // Same key that getStatus reads.
        putStatus("STATUS", newStatus); 
   }
    
    /**
     * Writes status to SharedPreferences
     */
    private void putStatus(String key, PlaylistStatus  value) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor prefEd = prefs.edit();
	        if (prefEd != null) {
		        // commit writes synchronously, so the status is in the preferences before the
		        // broadcast that follows it.
		        prefEd.putString(key, value.name()).commit();
		}
		}

	}

    // ------------------------------------------------------------------------- broadcasts
    /**
     * Notifies Local Broadcast Receivers that playlist has just been saved
     * @param fileName file the playlist was saved to
     */
    private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
   }

    private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so receivers can tell why the step failed
		// or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
        broadcastManager.sendBroadcast(intent);
    }

}
