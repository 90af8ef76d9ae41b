/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the volatile field and in private shared preferences, so other components can poll it through
 * the static readStatus helpers without binding to the service. A loaded or expanded playlist is
 * kept in a static field that the expand and save actions later read, so those actions only have
 * input after a successful load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or builder and stops the
 * service.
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

public class Podcast16206_PlaylistManager extends IntentService 
{
	public static String getActionPrefix(){ return "com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager."; }
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Incoming intents are matched against these full action strings with equals in onHandleIntent
	 * and onStartCommand.
	 */
	private static String ACTION_PREFIX 									= getActionPrefix();
	private static String ACTION_LOAD 										= ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND 									= ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE	 									= ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL 									= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The same field holds the loader for a load and the wrapper for a save, and is replaced on
	 * each call; it is volatile because onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore 					= null;
	private volatile Playlist.PlaylistBuilder playlistExpander 				= null;
	
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * send its name so receivers learn which failure happened.
	 */
	private volatile PlaylistStatus status 									= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the load path checks it after loading and the expand path checks it
	 * before building.
	 */
	private volatile boolean cancelled 										= false;
	/**
	 * Static so the playlist outlives a service instance, because an IntentService stops itself
	 * once its queue is empty and its instance fields are lost.
	 */
	private static Playlist currentPlaylist 								= null;
		

	public Podcast16206_PlaylistManager() 
	{
		super("Podcast16206_PlaylistManager");
	}

	
	// builds an intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so the file's
		// timestamp is never compared.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16206_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	} // static isLoadingOrExpanding
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	} // static isSavingOrExpanding
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING); 
	} // static isExpanding

	
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		// Uses the same preference file and STATUS key that setStatus writes through writeStatus;
		// with no key yet the result stays UNKNOWN.
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{			
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);		 
	}
	
	
	@Override
	public void onDestroy()
	{
		// signal the playlist loader abort a load if possible  
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
		{
			// This is skipped while status is SAVING, so destroying the service during a save does
			// not mark the loader that is doing the save as cancelled.
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		// signal the playlist expander to abort the expand if possible  
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel(); 
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// An IntentService can be handed a null intent, in which case nothing is done.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				
	    		long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default to a max age of 24 hours. If file is younger than this, it's loaded.
	    		// A missing or empty filename goes straight to ERROR_LOADING without creating a
	    		// loader.
	    		if (filename != null && !"".equals(filename))
	    		{
	    			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
	    			// A cancel can arrive from onStartCommand while the load runs; it is only
	    			// checked after the load returns, so a playlist loaded just before the cancel
	    			// is discarded and not made current.
	    			if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} 
	    			else 
	    			{
	    				if (playlist == null)
	    				{
	    					// This covers STALE, NOT_FOUND and ERROR_LOADING. The status is sent so
	    					// receivers can tell these cases apart.
	    					Intent notLoadedIntent = new Intent();
	    					notLoadedIntent.setAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					notLoadedIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", this.status.name());
	    					notLoadedIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
	    					broadcaster.sendBroadcast(notLoadedIntent);
	    				}
	    				else 
	    				{
	    					
	    					if (playlist != null) 
	    					{
	    						Intent loadedIntent = new Intent();
	    						loadedIntent.setAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// The current playlist is set before the broadcast goes out, so a
	    						// receiver that calls getCurrentPlaylist sees the new one.
	    						setCurrentPlaylist(playlist);
	    						loadedIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
	    						loadedIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    						broadcaster.sendBroadcast(loadedIntent);
	    					}
	    				}					
	    			}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = (playlist != null ? playlist.id : null); 
				Playlist expandedPlaylist = null;
				
				// All four resource ids must be supplied, because a missing extra leaves 0, which
				// getStringArray rejects by throwing Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check, since "".equals(null) is false;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
				
				if (playlist != null)
				{
					// A cancel received before building ends the request here without creating a
					// builder.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else 
					{
						
						if (playlist != null) 
						{
							Resources resources = getResources();
							if (resources != null) 
							{
								// The builder keeps the current playlist's id and name, so the
								// expanded playlist replaces the current one under the same id.
								this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (this.playlistExpander != null) 
								{
									String[] audioFiles = resources.getStringArray(filesResId);
									String[] audioTitles = resources.getStringArray(titlesResId);
									String[] audioDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = this.playlistExpander;
									builder.link = playlist.link;
									builder.name = playlist.name;
									builder.author = playlist.author;
									builder.description = playlist.description;
									// Tracks come from four resource arrays read in step with each
									// other, while link, name, author and description are copied
									// from the loaded playlist.
									expandedPlaylist = (builder.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes)).build();							
								}							
							}
						}					
					}
					
					// The builder may have been cancelled from onStartCommand while build ran.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else 
					{
						if (expandedPlaylist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told with the playlist as it was before expanding,
							// before the expanded copy replaces it as current.
							AudioService.onPlaylistExpanded(playlist);
							

							if (expandedPlaylist != null) 
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							
							
							if (saveAfterExpanding)
							{
								// The save runs within the same intent, so status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the
								// save broadcast follows the expanded one.
								this.savePlaylist(expandedPlaylist, filename);
							}
						} 
						else 
						{						
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING
				// inside savePlaylist.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				
			} // action.CANCEL
		} // intent not null
	} // onHandleIntent


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while an earlier intent is still being handled instead of waiting
				// behind it.
				this.cancelled = true;
				
				// signal the playlist loader to abort if possible
				if (this.playlistStore != null)
				{
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// signal the playlist expander to abort the expand if possible  
				if (this.playlistExpander != null )
				{
					this.playlistExpander.cancel(); 
				}		
				// Stopping leads to onDestroy, which flags the loader and builder again under its
				// own conditions.
				this.stopSelf(); // destroy service
			}
		}
		// The super call still queues the intent, so a cancel also reaches onHandleIntent later,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Success is only set when save returns without an IOException; every other path, including a
	 * null playlist or an empty filename, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader wrapping the playlist replaces playlistStore, so a cancel during the
			// save flags this object.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null)
			{
				try 
				{
					this.playlistStore.save(this, filename);
					success = true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}	
			}
		}	

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} 
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} // savePlaylist
	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit blocks until the value is written, so once setStatus returns, readStatus called
		// from another component sees the new status.
		this.writeStatus("STATUS", status);
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	    broadcaster.sendBroadcast(intent);		
	}
	
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	
	private void writeStatus(String key, PlaylistStatus s)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key, s.name());
				spe.commit();
			}
		}
	} // writeStatus()
	
	
	/**
	 * Returns a playlist only when the status ends as FRESH; for example with the 24 hour default
	 * of 86400000 ms and a file timestamp 25 hours old, age is 90000000, which exceeds the limit,
	 * so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null)
		{			
			try 
			{
    			// The time is taken before the load, so the time spent loading is not added to the
    			// file's age.
    			long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A cancelled load that has not failed sets no status here, so it stays LOADING
				// and null is returned for the caller's cancel check to handle.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
				{					
					long age = (now - this.playlistStore.timestamp);
					// A timestamp in the future gives a negative age, which counts as stale unless
					// the max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{  
						playlist = this.playlistStore.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * These static accessors let the expand and save actions, and other classes, share the
	 * playlist across service instances.
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast16206_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast16206_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	

}
