/*
 * Runs load, expand, save and cancel requests for a playlist as queued intents, one at a time on a
 * worker thread, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which keeps the status in a field and also in shared preferences, so the static query
 * methods can read it from any context without a running instance. The static loadedPlaylist links
 * the steps: a successful load or expand sets it, and later expand and save intents read it, so an
 * expand needs an earlier load or setLoadedPlaylist. Cancel intents are acted on in onStartCommand
 * on the main thread, which signals the loader or expander while the worker thread is still busy.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists in the background.
 */
public class Podcast16216_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus, which error and not-loaded broadcasts copy into
	 * EXTRA_STATUS; volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance; written by a successful load, a
	 * successful expand and setLoadedPlaylist, and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the loader for both loading and saving, so onStartCommand and onDestroy can signal
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true only by a cancel intent and never cleared here, so later load and expand intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Name of the preferences file that holds the single "STATUS" key written by saveStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * must use these exact constants.
	 */
	private static final String START_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = START_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = START_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = START_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = START_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = START_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = START_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = START_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = START_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = START_PREFIX + "MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, or one day; used when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	public Podcast16216_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates.
		super("Podcast16216_PlaylistManager");
	}

	/**
	 * Build an intent to load a playlist
	 * 
	 * @param context context to load/expand in
	 * @param filename name of file to load
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service; max age 0 turns off the staleness check, so the
		// file loads however old it is.
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast16216_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Load a playlist
	 * 
	 * @param filename name of file to load
	 * @param maxAgeMillisecs maximum age of the file in milliseconds, or 0 for no limit
	 * @return Playlist that was loaded, or null if it couldn't load
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns a playlist only when the loader neither failed nor was cancelled and the file is
		// not stale; every null return except cancellation leaves a status (STALE, NOT_FOUND or
		// ERROR_LOADING) that the caller reports.
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();

		if (null != this.loader)
		{
			try
			{
				// Taken before load runs, so the time spent reading the file does not add to the
				// computed age.
				long timeNow = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					boolean expand = true;
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms old gives age >
					// max, so STALE and null; a timestamp in the future gives a negative age and
					// is also stale.
					long age = timeNow - this.loader.timestamp;
					if (maxAgeMillisecs > 0)
					{
						if (age < 0 || age > maxAgeMillisecs)
						{
							expand = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (expand)
					{
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before it is returned and
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Query the status of the PlaylistManager
	 * 
	 * @param context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when the key is missing; valueOf throws if the stored text is not
		// a PlaylistStatus name, and in this class the key is written only by saveStatus using
		// status.name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences s = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != s)
		{
			if (s.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Prefix shared by all action and broadcast strings, so receivers can build or match them.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Set the currently loaded playlist
	 * 
	 * @param playlist the playlist to reload
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a new loader stored in this.loader and writes it, ending as SAVED plus a saved
	 * broadcast, or as ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Start saving...
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the field first and then persists it, so broadcastError and the static queries both see
	 * the new value.
	 */
	@SuppressWarnings("hiding")
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// get it.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save status to shared prefs so we can always query it.
		SharedPreferences s = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != s)
		{
			SharedPreferences.Editor editor = s.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String title)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers must call setStatus before this to report
		// the right error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != title)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, title);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Query the status of the PlaylistManager
	 * 
	 * @param context
	 * @return true if currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted value, so it works without a running service and shows the last
		// status that was written.
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Query the status of the PlaylistManager
	 * 
	 * @param context
	 * @return true if currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Query the status of the PlaylistManager
	 * 
	 * @param context
	 * @return true if currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		// Called when first created.
		super.onCreate();
		// Created here because the broadcast helpers and onHandleIntent all send through it.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not cancelled, so a save in progress runs to
		// completion; a running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (null != this.loader && (this.loader.isPending() || this.loader.isRunning()))
			{
				// Signal the loader to stop.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != this.expander && (this.expander.isPending() || this.expander.isRunning()))
		{
			// Signal the expander to stop.
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one intent at a time in arrival order, so
		// an expand queued after a load sees the playlist that load stored.
		if (null != intent)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; buildLoadIntent always sends 0, which
				// means no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Start loading...
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load playlist
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins even if a playlist came back: it is dropped,
					// loadedPlaylist keeps its old value and an error broadcast is sent.
					if (this.cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
					{
						// Loader/Expander cancelled, for any reason
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != p)
					{
						// Successfully loaded playlist. Broadcast success.
						if (null != p)
						{
							// Broadcast that playlist has been successfully read.
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so that later expand and save intents work on this playlist.
							loadedPlaylist = p;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else
					{
						// Broadcast that playlist has failed to parse
						Intent responseIntent = new Intent();
						// p is null for a stale, missing or unreadable file; EXTRA_STATUS tells
						// receivers which one (STALE, NOT_FOUND or ERROR_LOADING).
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, this.status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding uses the shared loaded playlist, not anything in the intent; with none
				// loaded it ends as ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;

				// Start expanding
				if (null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// Resource ids default to 0 when absent, so senders must supply all four
					// string-array ids, which getStringArray reads further down.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving is requested, savePlaylist then
					// rejects it with ERROR_SAVING and an error broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends the request here, with no
					// expansion attempted.
					if (this.cancelled)
					{
						// Cancelled for some reason.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist)
					{
						// Expand playlist on background thread
						Resources resources = getResources();
						if (null != resources)
						{
							// The builder starts from the loaded playlist's id and name, takes its
							// author, description, link and image URL, and adds tracks from the
							// four parallel resource arrays.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (null != this.expander)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesId);
								Playlist.PlaylistBuilder builder = this.expander;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.link = playlist.link;
								builder.imageUrl = playlist.imageUrl;
								// Builds on the worker thread; a cancel intent can call
								// expander.cancel() from the main thread while this runs.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Checked before the result is used, so a playlist finished after a cancel is
					// dropped.
					if (null != this.expander && this.expander.isCancelled())
					{
						// Expander cancelled for some reason, do not use result
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						// Successfully expanded playlist. Broadcast success.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given playlist, the object taken from loadedPlaylist
						// before expansion.
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist)
						{
							// Broadcast that playlist has been successfully expanded.
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later save intent writes the
							// expanded version.
							loadedPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(responseIntent);
						}
						// Saving happens after the expanded broadcast, so receivers get EXPANDED
						// before the saved or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Expander error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist changes the
				// status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is still busy with an earlier intent.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set cancelled flag to indicate that we need to interrupt the loading task.
			this.cancelled = true;
			if (null != this.loader)
			{
				// Signal the loader to stop.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.expander)
			{
				// Signal the expander to stop.
				this.expander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels a pending or running
			// expander.
			stopSelf();
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
