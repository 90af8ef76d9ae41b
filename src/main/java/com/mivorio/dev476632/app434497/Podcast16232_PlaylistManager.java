/*
 * runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a PlaylistStatus that is written to shared preferences, and results are
 * announced through local broadcasts. A loaded or expanded playlist goes into a static cache, and
 * later SAVE and EXPAND requests read it, so those requests depend on an earlier success having
 * filled it. Cancel requests are handled in onStartCommand on the main thread: they set a volatile
 * flag and cancel the current loader or builder, and the worker checks these once its blocking
 * step returns. Static helpers let other components read the stored status without binding to the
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

/**
 * handle the saving and loading of a playlist on a background thread,
 * notifying client activities as we go
 * 
 * clients can also ask for the status of the playlist operation,
 * and to cancel in-progress operations
 * 
 */
public class Podcast16232_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.mivorio.dev476632.app434497";
	public static final String PREFS_NAME = PACKAGE_NAME + ".Podcast16232.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Podcast16232.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Podcast16232.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	/**
	 * when this extra is absent, LOAD uses one day (86400000 ms = 24 * 60 * 60 * 1000); a value of
	 * 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * carries the status name in NOT_LOADED and ERROR broadcasts, so receivers get it as a string,
	 * not as the enum.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * static, so it outlives each service instance in the process; broadcastLoaded and
	 * broadcastExpanded fill it, and SAVE and EXPAND read it.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * set by a cancel request; the worker checks it after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
    public Podcast16232_PlaylistManager()
    {
        super("Podcast16232_PlaylistManager");
    }
    
	/**
	 * assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
	    super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * gives UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum name,
	 * and valueOf throws IllegalArgumentException if that name is not a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static Playlist getCachedPlaylist()
	{
		return cachedPlaylist;
	}

    static void setCachedPlaylist(final Playlist playlist)
	{
		cachedPlaylist = playlist;
	}

	public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    /**
     * build intent for starting the LOAD action from the ui thread
     *
     * @param context       the calling context
     * @param fileName      the name of the file to load
     * @return              the intent
     */
    static Intent buildLoadIntent(final Context context, final String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16232_PlaylistManager.class);
        intent.putExtra(Podcast16232_PlaylistManager.EXTRA_FILENAME, fileName);
        // a max age of 0 makes loadPlaylist skip the staleness test, so a saved file of any age is
        // accepted.
        intent.putExtra(Podcast16232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // a null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // load runs synchronously, so cancellation can only be checked after it
                    // returns; a cancel during the load discards the result even if a playlist
                    // came back.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null)
                    {
                        // the reason stays in the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and broadcastNotLoaded passes it on in
                        // EXTRA_STATUS.
                        broadcastNotLoaded(fileName);
                    }
                    else
                    {
                        broadcastLoaded(fileName, playlist);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // saves whatever is cached; with no cached playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // read once into a local, so the whole expansion uses one playlist even though
                // broadcastExpanded later replaces the cache.
                final Playlist playlist = cachedPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // each resource id defaults to 0 when its extra is missing, and 0 is never a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // a save needs both the flag and a name that is not empty; a null name passes
                    // this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // an early cancel returns before any resources are read and leaves the cache
                    // unchanged.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // kept in the field, not a local, so onStartCommand and onDestroy can
                            // cancel it while addTracks runs.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null)
                            {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copies the cached playlist's metadata onto the builder so the
                                // expanded playlist keeps it.
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // a cancelled builder wins over a null result, so a cancel is reported as
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // on success the status is EXPANDED before the broadcast; the optional
                        // save then moves it through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                }
                else
                {
                    // with no cached playlist, the error broadcast carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
				// stopping the service also leads to onDestroy, which cancels any loader or
				// builder that is still running or pending.
				stopSelf();
			}
		}
		// the cancel intent is still passed to super and queued, so it later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// the loader is left alone while status is SAVING, since during a save the field holds the
		// save loader; the builder is cancelled in every state.
		if (status != PlaylistStatus.SAVING && 
			loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null &&
			(builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * the field feeds the broadcasts, and the preference serves readStatus in other components;
	 * commit writes synchronously, so a read right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * gives null when the playlist is stale, missing, failed or cancelled, and sets the matching
	 * status along the way; only the fresh case caches nothing here, since broadcastLoaded does
	 * that.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// taken before loading, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					final long ageMilliseconds = now - loader.timestamp;
					// example: with max age 86400000 and a timestamp 90000000 ms old, age > max
					// gives STALE and null; a future timestamp gives a negative age and is also
					// STALE.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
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

	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// set again here because the EXPAND path calls this directly after EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// replaces the loader field, so cancel and onDestroy act on this save loader, not the
			// earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastLoaded(final String fileName, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// the cache is filled before sending, so a receiver calling getCachedPlaylist gets
			// this playlist; the intent itself carries only the file name and id.
			cachedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// reads the status field, which loadPlaylist set just before this runs.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(final Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			cachedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * the status name is always sent; the file name and playlist id are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
