/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * shared in-memory playlist with tracks from string-array resources, and saving it back to a file.
 * Each job moves a status value that is kept in a field for this instance's broadcasts and also
 * written to SharedPreferences, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. A loaded or expanded playlist becomes the static shared playlist that later expand and
 * save jobs work on. A cancel intent is caught in onStartCommand, on the main thread, so it can
 * stop work the worker thread is already doing.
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

public class Podcast11101_PlaylistManager extends IntentService {
	
	/**
	 * Returned by getActionPrefix; every action and broadcast string below begins with this
	 * prefix.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.";
	
	/**
	 * Name of the private SharedPreferences file that holds the status under STATUS_PREF_KEY.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager";
	
	private static final String INTENT_ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.action.CANCEL";
	
	private static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast11101.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_FILES_RES_ID="com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID="com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS="com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID="com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service and by any caller of
	 * getSharedPlaylist; it is replaced after a successful load or expansion and read by expand
	 * and save jobs.
	 */
	private static com.mivorio.dev476632.app434497.Playlist sharedPlaylist; 

	/**
	 * A local broadcast manager used to notify listeners that 
	 * the playlist has been cancelled, or that an error has occurred,
	 * or that a playlist has been loaded or not found.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread; the loader field also holds the object used
	 * for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent; the load path checks it after loading, the expand path before
	 * building.
	 */
	private volatile boolean cancelled;
	
	public Podcast11101_PlaylistManager() {
		super("Podcast11101_PlaylistManager");
	}

    /**
     * Creates an intent that can be used to start an instance of PlaylistManager 
     * to load a playlist with the specified filename.
     * 
     * @param context a context object used to construct an Intent.
     * @param filename The name of the file from which to load the Playlist.
     * @return An Intent object.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Podcast11101_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent accepts a file of any age, unlike the one-day default used when the extra is
		// absent.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns a playlist only after a successful load that is fresh enough, otherwise null; the
	 * reason is left in status (STALE, NOT_FOUND, ERROR_LOADING), and after a cancelled load
	 * status stays at the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist=null;
		
		// The loader is stored in the field before loading so onStartCommand can cancel it
		// mid-load.
		if ((loader=new Playlist.PlaylistLoader()) != null) {
			try {
				// The current time is read before the load so that time spent loading does not
				// count towards the file's age.
				long now = System.currentTimeMillis();
		    	// Load the playlist or fail with an exception.
				loader.load(this,filename);
				
				// The load was not cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge=now-loader.timestamp;
					
					// Example: with maxAgeMillis 86400000 and a file written 90000000 ms ago,
					// fileAge exceeds the limit and the status becomes STALE; a timestamp later
					// than now also counts as stale, and in both cases no playlist is returned.
					if (maxAgeMillis>0 && (fileAge<0 || fileAge>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist=loader.getPlaylist(this); // Load succeeded.
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    }
		    catch (FileNotFoundException fe) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return playlist;
	}

	/**
	 * Gets the current status as a PlaylistStatus enum.
	 * 
	 * @param contextWrapper A context wrapper that is used to access shared preferences. 
	 * @return The current playlist status as a PlaylistStatus enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the preferences or the key are missing.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the SharedPreferences object, which contains the status.
		SharedPreferences pref=contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			// The stored string must be a PlaylistStatus name, which putStatus keeps true by
			// writing value.name().
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	
	/**
	 * Sets the shared static instance of playlist.
	 * 
	 * @param playlist The Playlist to make the shared playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist=playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only success returns early and skips them.
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	if ((loader=new Playlist.PlaylistLoader(playlist)) != null) {
		    	try {
		    			loader.save(this,filename);
		    			setStatus(PlaylistStatus.SAVED);
		    			broadcastPlaylistSaved(filename);
		    			return;
		    	}
		    	catch (IOException e) {
		    		e.printStackTrace();
		    	}
	    	}
	    }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Both copies are updated: the field for this instance's broadcasts and the preferences
		// for the static status readers.
		status = newStatus;
		putStatus(STATUS_PREF_KEY,newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent intent=new Intent();
    	intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key,value.name());
				// commit writes synchronously, so the status is stored before the job takes its
				// next step.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent intent=new Intent();
    	intent.setAction(INTENT_BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status tells receivers which operation failed or was cancelled.
    	intent.putExtra(INTENT_EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * If no playlist has been loaded this method will return null.
	 * 
	 * @return An instance of a Playlist that has been loaded.
	 */
	static com.mivorio.dev476632.app434497.Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Initialize the broadcaster.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is left alone while saving; otherwise a pending or running load is marked
    	// cancelled, and a pending or running expansion is cancelled, as the service goes away.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }        		
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
            }        		
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work so isLoadingOrExpanding reports it for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				  
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,maxAgeMillis); 
					
    				// The load was not cancelled.
					if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						// A null playlist here carries the reason in the status extra: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the loading is complete. 
								Intent loaded=new Intent();

								loaded.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast so
								// receivers can read it through getSharedPlaylist.
								setSharedPlaylist(playlist);
								loaded.putExtra(INTENT_EXTRA_FILENAME,filename);
								loaded.putExtra(INTENT_EXTRA_PLAYLIST_ID,playlist.id);
								broadcaster.sendBroadcast(loaded);
							}
						}
						else {
							Intent notFound=new Intent();
							notFound.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							notFound.addCategory(Intent.CATEGORY_DEFAULT);
							notFound.putExtra(INTENT_EXTRA_STATUS,status.name());
							notFound.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notFound);
						}
					}
			    	else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);			
				    	broadcastError(filename,null);
			    	}
				}
				else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action)) {
				Playlist playlist=null;
				setStatus(PlaylistStatus.EXPANDING);
				playlist=getSharedPlaylist();
				
				if (playlist != null) {
					// Kept so that error broadcasts after the build report the id of the playlist
					// that was being expanded.
					final String _oldPlaylistId=playlist.id;
					
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,false);
					Playlist expandedPlaylist=null;

			    	// A cancel that arrived before expansion began ends the job here without
			    	// building anything.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null,playlist.id);
			    		return;
			    	}
					else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The builder takes the playlist's id and name, copies its author,
							// link, category and image URL, then adds tracks from the four
							// resource arrays.
							if ((expander=new Playlist.PlaylistBuilder(playlist.id,playlist.name)) != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author=playlist.author;
								expander.link=playlist.link;
								expander.category=playlist.category;
								expander.imageUrl=playlist.imageUrl;
								
								expandedPlaylist = expander
									.addTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// A cancel that reached the builder during addTracks or build wins over any
					// result it produced.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null,_oldPlaylistId);
			    	}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// shared reference switches to the expanded one just after.
						AudioService.onPlaylistExpanded(playlist);
						playlist=expandedPlaylist;
						
						if (playlist != null) {
							// Broadcast that the expansion is complete.
							Intent expanded=new Intent();
							expanded.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(playlist);
							expanded.putExtra(INTENT_EXTRA_PLAYLIST_ID,playlist.id);
							broadcaster.sendBroadcast(expanded);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// receivers hear EXPANDED before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,_oldPlaylistId);
					}
				}
				else {
					// There was no shared playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
				// if there is none.
				savePlaylist(sharedPlaylist,filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread as the intent arrives, so a cancel reaches work in
        	// progress instead of waiting behind it in the queue.
        	if (INTENT_ACTION_CANCEL.equals(action)) {
        		cancelled=true;
        		
        		if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
        		stopSelf(); // Quit, even if loading or expanding.
        	}
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
