/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. It also keeps its progress as a PlaylistStatus name under the
 * key "STATUS" in private shared preferences, so other components can query it. onHandleIntent
 * dispatches on the action: load reads a named file through a PlaylistLoader and checks its age,
 * expand rebuilds the shared current playlist from four string-array resources with a
 * PlaylistBuilder, and save writes the current playlist. The static currentPlaylist is replaced
 * after a successful load or expand and is read by expand and save. A cancel intent is handled in
 * onStartCommand on the main thread and sets volatile state that the worker checks.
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

public class Podcast11104_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand rather than onHandleIntent, so it takes effect
	 * while another intent is still being processed.
	 */
	public static final String
		ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.action.CANCEL",
		ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.action.EXPAND";
	
	static final String
		BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast11104.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Returns PREFS_NAME followed by a dot; getStatus and putStatus open the preferences under
	 * PREFS_NAME itself, without the dot.
	 */
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	private static final String
		EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * One day, 24 × 3600 × 1000 = 86,400,000 ms, used only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 24L * 3600L * 1000L;
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Mirrors the persisted status so broadcasts can include it; volatile because the worker
	 * thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it outlives each service instance and is shared with the accessors below.
	 */
	private static Playlist currentPlaylist = null;
    
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	public Podcast11104_PlaylistManager()
	{
		super("Podcast11104_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when the preferences are unavailable or hold no
	 * "STATUS" key; the stored value is always written from an enum name by putStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = Podcast11104_PlaylistManager.getStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read persisted state, so they work without a running service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = Podcast11104_PlaylistManager.getStatus(contextWrapper);
	    return ((currentStatus == PlaylistStatus.LOADING) ||
	    		(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = Podcast11104_PlaylistManager.getStatus(contextWrapper);
	    return ((currentStatus == PlaylistStatus.SAVING) ||
	    		(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, because savePlaylist reuses the loader field for
		// the write and cancelling it could abort the save.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || (loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || (builder.isRunning())))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued. cancelled is never cleared, so it
		// stays set for the rest of this service instance; the cancel intent still reaches
		// onHandleIntent, where no branch matches it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);

					// Cancellation overrides any result, so a playlist loaded just before a cancel
					// is discarded and reported as an error.
					if (cancelled ||
							(((loader != null) && loader.isCancelled()) ||
						    ((builder != null) && builder.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
				    if (result != null)
				    {
				    	notifyLoaded(result, filename);
				    }
				    else
				    {
				    	// The broadcast carries the status that loadPlaylist left, for example
				    	// STALE or NOT_FOUND.
				    	notifyNotLoaded(filename);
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
				
				// Reads the shared reference once so a concurrent change to currentPlaylist cannot
				// affect this run.
				final Playlist source = currentPlaylist;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist result = null;
				
				final String playlistId = source.id;
				// A missing extra yields 0, which is not a valid resource id, so the caller must
				// supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename the flag can still be true; savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source == null)
				{
					result = null;
				}
				else
				{
					final Resources res = getResources();
					if (res == null)
					{
						result = null;
					}
					else
					{
						// Stored in the field so onStartCommand or onDestroy can cancel it
						// mid-build; metadata is copied from the source and tracks come from the
						// four arrays.
						builder = new Playlist.PlaylistBuilder(source.id, source.name);
						if (builder == null)
						{
							result = null;
						}
						else
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.description = source.description;
							builder.imageUrl = source.imageUrl;
							builder.author = source.author;
							builder.link = source.link;
							result = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// A builder cancellation takes precedence over any result it produced.
				if ((builder != null) && (builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while notifyExpanded then
					// installs the expanded result as currentPlaylist before any save.
					AudioService.onPlaylistExpanded(source);
					
					notifyExpanded(result);
					
					if (saveAfterExpanding)
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds now; savePlaylist reports an error when it
				// is null.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Updates the field and the persisted copy together so broadcasts and getStatus agree.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		// Kept in the field so a cancel can reach it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so the age reflects the request time.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING; the caller then sees isCancelled
				// and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// A non-positive maximum age accepts a playlist of any age.
					final long age = now - loader.timestamp;
					// Example: with the one-day limit, a file stamped 90,000,000 ms before now has
					// an age above 86,400,000 and is STALE. A timestamp in the future gives a
					// negative age, which is also STALE unless the limit is non-positive.
					if ((maxAgeMillisecs <= 0) ||
							((age >= 0) && (age <= maxAgeMillisecs)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			}
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void notifyLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before broadcasting so receivers can read getCurrentPlaylist when the broadcast
			// arrives.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void notifyNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status is always included; the filename and id only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Every failure path, whether a null playlist, a null or empty filename or an IOException,
		// falls through to ERROR_SAVING.
		if ((playlist != null) &&
				(filename != null) &&
				(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader with one bound to this playlist; onDestroy's SAVING check
			// keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns so the error handling below runs only on failure.
					return;
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void notifyExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				e.commit();
			}
		}
	}
}
