/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * answers each job through local broadcasts. Progress is kept in the volatile status field and
 * also in shared preferences, so other components can poll it through readStatus and the is...
 * helpers without binding. The last loaded or expanded playlist sits in a static field shared with
 * callers of getCurrentPlaylist. Expansion and saving read that field, so a load or
 * setCurrentPlaylist must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader and builder so the worker can notice and report the
 * cancellation.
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

public class Podcast11107_PlaylistManager extends IntentService
{
	public final static String ACTIONS_PREFIX = "com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.";

	private final static String PREFS_KEY = "com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager";
	private final static String STATUS_PREF = "STATUS";
	
	public final static String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	public final static String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	public final static String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	
	// extras use a prefix without the "Podcast11107." part
	private final static String EXTRAS_PREFIX = "com.mivorio.dev476632.app434497.PlaylistManager.";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	public final static String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private final static String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
	
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		
	/**
	 * Static, so it outlives any one service instance; a successful load or expansion sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name to
	 * receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only ACTION_CANCEL in onStartCommand sets this, and nothing in this instance clears it
	 * again.
	 */
	private volatile boolean cancelled = false;
	
	public Podcast11107_PlaylistManager()
	{
		super("Podcast11107_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // always force in this case
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader reports cancellation
	 * or an error. A reported error sets ERROR_LOADING; after a cancellation the status stays as
	 * the caller left it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before load, so the age compares the file's timestamp with the
				// moment loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// only update if stale, when a max age is specified
					long ageMillis = now - playlistLoader.timestamp;
					// Accepted when there is no max age or the age lies in [0, maxAge]. For
					// example, a timestamp two hours old with a one-hour max age gives 7,200,000 >
					// 3,600,000, so the status is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent caches
						// it and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e1)
			{
				// A missing file gets its own status, distinct from the ERROR_LOADING used for
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e5)
			{
				e5.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name as saveStatus, so any context in the app reads what the
		// service last wrote, even after the service has stopped.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				String statusString = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusString);
			}			
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null or empty filename, and an IOException from save all fall through
		// to ERROR_SAVING plus an error broadcast; only a completed save returns early with SAVED.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// Every status change is persisted at once so the static query helpers see it.
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String pref, final PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
		if (prefs != null)
		{
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null)
	    	{
				prefsEditor.putString(pref, playlistStatus.name());
				// commit writes synchronously, so the preference is updated before setStatus
				// returns.
				prefsEditor.commit();
	    	}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// The status name tells receivers which failure or cancellation happened; the filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this manager; onCreate runs before any intent is handled,
		// so it is set in time.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader whose job is saving is left alone; otherwise the loader and the expander are
		// cancelled only if they are running or pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isRunning() || playlistLoader.isPending())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day (86,400,000 ms);
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancellation from any source wins over the result and replaces whatever
					// status loadPlaylist set with CANCELLED_LOADING.
					if (this.cancelled 
						||
						 (playlistLoader != null && playlistLoader.isCancelled())
						||
						 (playlistExpander != null && playlistExpander.isCancelled())
						)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent respIntent = new Intent();
								respIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								respIntent.addCategory("android.intent.category.DEFAULT");
								// Cached before broadcasting, so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								respIntent.putExtra(EXTRA_FILENAME, filename);
								respIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(respIntent);
							}
						}
						else
						{
							Intent respIntent = new Intent();
							respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							respIntent.addCategory("android.intent.category.DEFAULT");
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							respIntent.putExtra(EXTRA_STATUS, this.status.name());
							respIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(respIntent);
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
				// Expansion works on the cached playlist, so without a prior load or
				// setCurrentPlaylist it ends in ERROR_EXPANDING.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
					
				if (unexpandedPlaylist != null)
				{
					String playlistId = unexpandedPlaylist.id;
					
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename can still make this true, since only the empty string is
					// excluded; savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					// Only the service-wide flag is checked before building; a cancel that arrives
					// during the build is caught by the isCancelled check after it.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder reuses the old id and name, so the expanded playlist
								// replaces the cached one under the same id.
								this.playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (playlistExpander != null)
								{
									// The four arrays go to addTracks together; each resource id
									// comes from an intent extra and is 0 when the extra is
									// absent.
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] types = resources.getStringArray(types_res_id);
									// The expanded playlist keeps the author, link, source and
									// image of the one it replaces.
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.link = unexpandedPlaylist.link;
									playlistExpander.source = unexpandedPlaylist.source;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Checked before the result, so a build cancelled midway reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
						    // AudioService is notified with the pre-expansion playlist, before
						    // currentPlaylist is swapped for the expanded one.
						    AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
							if (playlist != null)
							{
								Intent respIntent = new Intent();
								respIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								respIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								respIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(respIntent);
							}
							
							// Saving runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_SAVED or an error broadcast second.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The status reads SAVING even if savePlaylist then rejects a null current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread because a queued intent would only reach
			// onHandleIntent after the running job finishes.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still running or
				// pending.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}
}
