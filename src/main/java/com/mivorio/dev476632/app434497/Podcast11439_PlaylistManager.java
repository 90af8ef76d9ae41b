package com.mivorio.dev476632.app434497;

import static com.mivorio.dev476632.app434497.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A service that loads, expands and saves playlist files in the background.
 * 
 * Requests can be cancelled, and results are reported through local broadcasts.
 */
public class Podcast11439_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix, so changing it changes the
     * names that senders and receivers must match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.";
    }


	/** Generates an intent to load a playlist with no maximum age.
	 * 
	 * @param context
	 * @param filename
	 * @return the intent to load the playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A zero maximum age disables the staleness check; an intent without this extra falls back
		// to the 24-hour default instead.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast11439_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, ZERO_MAX_AGE_MILLISECS);
		
		return loadIntent;
	}
	
	/** Saves the given playlist to file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file to hold the save result
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails before any file work, and the error broadcast then
        // carries no filename extra.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/** Sets the current status to the given value and stores it in the preferences.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field must be set first because broadcastError reads it; callers set the status
		// before they broadcast.
		status = newStatus;
		saveStatusValue(STATUS_KEY, newStatus);
	}
	
	/** Signals to the world that a requested playlist save event has completed successfully.
	 * 
	 * @param filename the name of the file where playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);			
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Saves the given string value within the PlaylistManager preference group 
	 *  under the specified key.
	 * 
	 * @param key the key to which to attach the value
	 * @param statusValue the value to save
	 */
    private void saveStatusValue(String key, PlaylistStatus statusValue) {
		
		// The status is kept in preferences so the static getStatus() can read it from any
		// context, not only from this service instance.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
	    if (settings == null) {
	    	return;
	    }

	    SharedPreferences.Editor editor = settings.edit();
	    if (editor == null) {
	    	return;
	    }
	
	    // The status is stored by enum name. Renaming a PlaylistStatus constant makes getStatus()
	    // throw on a value stored under the old name.
	    editor.putString(key, statusValue.name());
	    // Commit the edits
	    editor.commit();
	}

	
	/** Broadcasts an error together with the current status.
	 * 
	 * @param filename the file that caused the error, if a filename is relevant
	 * @param playlistId the playlist that encountered the error, if an id is relevant
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(intent);	
	}


	/** Reports whether the Podcast11439_PlaylistManager service is currently expanding a playlist.
     *
     * @param owner the package or app context
     *
	 * @return true if currently expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper owner) {
		return getStatus(owner) == EXPANDING;
	}

	/** The unique name of this intent service.
	 */
	private static final String INTENT_NAME = "Podcast11439_PlaylistManager";
	
	/** Default maximum age of a playlist in milliseconds: 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	
	
	/** Zero maximum age turns off the age check when loading.
	 */
	public static final long ZERO_MAX_AGE_MILLISECS = 0;
	
	/** Intent action reporting that a playlist was loaded.
	 * 
	 * The loaded playlist is kept in memory as the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** Intent action reporting that a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Intent action reporting that a playlist was expanded.
	 * 
	 * The expanded playlist is kept in memory as the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Intent action reporting successfully saving the in-memory playlist to disk.
	 * 
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Intent action reporting an error saving, loading or expanding a playlist.
	 * 
	 * Use the extras to determine what to do next.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Intent action to load a playlist from the file specified into memory.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Intent action to expand the current playlist, optionally saving the result. */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/** Intent action to save the current playlist.
	 * 
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** Intent action for cancelling any save or load in progress.
	 * 
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** A preference group to save values for this class across application instances.
	 * 
	 */
	public static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager";
	
	/** The key under which to save the status.
	 * 
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/** The extra holding [output] or [save] filename.
	 * 
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";

	/** The extra holding track data source resource id.
	 * 
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";

	/** The extra holding track title data source resource id.
	 * 
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";

	/** The extra holding track description data source resource id.
	 * 
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The extra holding track type data source resource id.
	 * 
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The extra holding maximum number of milliseconds that will be tolerated for the age of a playlist
	 * before collecting it afresh.
	 * 
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The extra holding the playlist id used in the broadcast.
	 * 
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The extra holding the name of the current status used in the broadcast.
	 * 
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
	
	/** The extra holding save-after-expanding indicator.
	 * 
	 * If there is an extra holding "true", the owner wanted to expand and save the current playlist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The currently active object for persisting and constructing a playlist.
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread,
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = UNKNOWN;
	
	/** The current playlist.
	 * 
	 */
	private static Playlist currentPlaylist;
	
	/** True if and only if the current request has been cancelled.
	 * 
	 */
	private volatile boolean cancelled;
	
	// Sends the local broadcasts of this service.
	private LocalBroadcastManager broadcastManager;
	
	/** Builds the manager object for the calling client.
	 */
	public Podcast11439_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(INTENT_NAME);
	}

	/** Loads the named playlist into memory from the file with the given name.
	 * 
	 * @param filename The filename to load.
	 * @param maxAgeMillisecs the maximum age allowable before [re]collecting data for the current playlist 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;

		// The loader is kept in a field so onStartCommand() and onDestroy() can mark it cancelled
		// during the load.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
            return null;
		}

        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the playlist's age.
            long currentTime = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // A cancelled load returns null without touching the status, which stays as the
            // caller set it. A failed one sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long ageMillis = currentTime - playlistFile.timestamp;
                // A maximum age of 0 or less skips this check. A negative age, meaning the
                // timestamp is in the future, counts as stale. Example: with a maximum of
                // 86,400,000 ms, a file saved 25 h earlier is 90,000,000 ms old and is stale.
                if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    setStatus(STALE);
                    return null;
                }

                // Deserialize the playlist.
                loadedPlaylist = playlistFile.getPlaylist(this);

                // The load was successful.  Signal this to the audio service.
                setStatus(FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else if (playlistFile.hasFailed()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

		return loadedPlaylist;	
	}
	
	/** Reports the current status of the playlist manager service.
	 * @param owner the package or app context
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper owner) {
		PlaylistStatus currentStatus = UNKNOWN;
	    SharedPreferences settings = owner.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
	    if (settings != null) {
		    if (settings.contains(STATUS_KEY)) {
		    	// valueOf() throws IllegalArgumentException if the stored name matches no
		    	// PlaylistStatus constant. The default is never used because contains() is checked
		    	// first.
		    	currentStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, UNKNOWN.name()));
		    }
	    }
	    return currentStatus;
	}
	
	/** Reports whether the Podcast11439_PlaylistManager service is currently loading a playlist.
     *
     * @param owner the package or app context
	 *
	 * @return true if currently loading, otherwise false
	 */
	static boolean isLoading(ContextWrapper owner) {
		PlaylistStatus currentStatus = getStatus(owner);
		// EXPANDING counts as loading here and also as saving in isSaving().
		return (currentStatus == LOADING) || (currentStatus == EXPANDING);
	}
	
	/** Reports whether the Podcast11439_PlaylistManager service is currently saving a playlist.
     *
     * @param owner the package or app context
	 *
	 * @return true if currently saving, otherwise false
	 */
    static boolean isSaving(ContextWrapper owner) {
   		PlaylistStatus currentStatus = getStatus(owner);
		return (currentStatus == SAVING) || (currentStatus == EXPANDING);
	}    	

	/** Sets the current playlist.
	 * 
	 * @param newCurrentPlaylist
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		// This field is static, so the playlist outlives each service instance and is shared with
		// static callers.
		currentPlaylist = newCurrentPlaylist;
	}

	/** Supply the current playlist to the static caller.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		// The broadcast manager must exist before onHandleIntent() runs, because every branch
		// broadcasts through it.
		super.onCreate();
		// Needed to send the requested broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Cancel background processing that is still under way.
        if (status != SAVING) {
            // A loader is not cancelled while the status is SAVING, so a save under way is left to
            // finish.
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((playlistExpander != null)) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
	}

	
    @Override
	protected void onHandleIntent(Intent incomingIntent) {

        // A null intent is ignored, and the stored status is left unchanged.
        if (incomingIntent == null) {
			return;
		}

        // Handle a playlist file load request.
		final String action = incomingIntent.getAction();
		// LOADING is stored before the filename is validated, so status readers see the request at
		// once.
		if (ACTION_LOAD.equals(action)) {
			// Attempt to load the playlist indicated by the given [filename]. 
			setStatus(LOADING);			
			String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = incomingIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist loadedPlaylist;
			if ( (filename == null) || "".equals(filename) ) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The cancel check comes after the load because a cancel request can arrive on the
			// main thread at any moment during it.
			loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// On cancel, report the cancellation instead of the result.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static current playlist is replaced only after a load succeeds and was
					// not cancelled.
					currentPlaylist = loadedPlaylist;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);			
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);			
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);	
			// Use the current playlist as the foundation for the expanded result.
			Playlist foundationPlaylist = currentPlaylist;
			String foundationPlaylistId = null;
			Playlist loadedPlaylist = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (foundationPlaylist != null) {
				foundationPlaylistId = foundationPlaylist.id;
				// Each id must name a string-array resource. A missing extra gives 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				final int filesResId = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
				filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If the flag is set, savePlaylist() then
				// rejects it and reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				 
				// Attempt to expand the current playlist.
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, foundationPlaylist.id);
					return;
				} else if (foundationPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the foundation's id, title and metadata. Its
						// tracks come only from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(foundationPlaylist.id, 
	                    		foundationPlaylist.name);
						if (playlistExpander != null) {
							String[] audioResources = res.getStringArray(filesResId);
							String[] audioResourceTitles = res.getStringArray(titlesResId);
							String[] audioResourceDescriptions = res.getStringArray(descriptionsResId);
							String[] audioResourceTypes = res.getStringArray(trackTypesResId);

							playlistExpander.description = foundationPlaylist.description;
							playlistExpander.link = foundationPlaylist.link;
							playlistExpander.author = foundationPlaylist.author;
							playlistExpander.imageUrl = foundationPlaylist.imageUrl;					
							loadedPlaylist = playlistExpander.addTracks(audioResources, audioResourceTitles, 
									audioResourceDescriptions, audioResourceTypes).build();
						}
					}
				}	
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor a playlist id.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}		

			// If expanding was cancelled, report that instead of the result.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, foundationPlaylistId);
				return;
			}
			
			if (loadedPlaylist != null) { 
				setStatus(EXPANDED);

                // Let the audio service know the playlist was expanded.
                AudioService.onPlaylistExpanded(foundationPlaylist);

                if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = loadedPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);			
					broadcastManager.sendBroadcast(broadcastIntent);
				}
								
				// The save runs after the EXPANDED broadcast, so the status then moves on to SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(loadedPlaylist, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, foundationPlaylistId);
			}		
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);			
			// This local copy shadows the static field, so the save works on a single snapshot of
			// the playlist.
			Playlist currentPlaylist = Podcast11439_PlaylistManager.currentPlaylist;
			String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// Allow rapid cancellation of the queued load request and/or in-progress load or expand request.
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		// onStartCommand() runs on the main thread before the intent is queued, so a cancel
		// reaches work already running on the worker thread.
		if ( (intent != null) && ACTION_CANCEL.equals(action) ) {
			cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
				playlistExpander.cancel();
            }
			// Stopping the service leads to onDestroy(), which repeats the cancellation of the
			// loader and the builder.
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
