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
 * Each request intent is handled one at a time on the IntentService worker thread. Cancel requests
 * are acted on in onStartCommand, on the main thread, while a request may still be running.
 */
public class Podcast16209_PlaylistManager extends IntentService {

	/**
	 * The volatile fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile boolean				cancelled;

	/**
	 * In-memory copy of the status. setStatus also persists it under STATE_STATUS so other
	 * components can read it without this instance.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	private static Playlist	currentPlaylist;

	public static final String	PREFS_NAME	= "com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager";

//	Simple actions

	private static final String	ACTION_BASE			= "com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.action.";
	private static final String	ACTION_CANCEL		= ACTION_BASE + "CANCEL";
	private static final String	ACTION_EXPAND		= ACTION_BASE + "EXPAND";
	private static final String	ACTION_LOAD			= ACTION_BASE + "LOAD";
	static final String			ACTION_SAVE			= ACTION_BASE + "SAVE";

//	Request extra's

	public static final String	EXTRA_BASE					= "com.mivorio.dev476632.app434497.PlaylistManager.extra.";
	public static final String	EXTRA_FILENAME				= EXTRA_BASE + "FILENAME";
	public static final String	EXTRA_FILES_RES_ID			= EXTRA_BASE + "FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= EXTRA_BASE + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS				= EXTRA_BASE + "STATUS";
	public static final String	EXTRA_PLAYLIST_ID			= EXTRA_BASE + "PLAYLIST_ID";

//	Completion broadcasts

	private static final String	BROADCAST_BASE				= "com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.";
	public  static final String	BROADCAST_PLAYLIST_LOADED	= BROADCAST_BASE + "PLAYLIST_LOADED";
	public  static final String	BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public  static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= BROADCAST_BASE + "PLAYLIST_SAVED";
	public  static final String	BROADCAST_ERROR				= BROADCAST_BASE + "ERROR";

//	Various constant strings

	static final String	STATE_STATUS				= "STATUS";

	/**
	 * Constructor
	 */

	public Podcast16209_PlaylistManager() {
		super("Podcast16209_PlaylistManager");
	}

	/**
	 * Helper method to create intents to load playlists
	 *
	 * @param context Application context
	 * @param filename	  Name of playlist to load
	 * @return Intent to load the playlist
	 */

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Podcast16209_PlaylistManager.ACTION_LOAD, null, context, Podcast16209_PlaylistManager.class);
		intent.putExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would use its default of 86400000 ms (24 h).
		intent.putExtra(Podcast16209_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from file, checking its age
	 *
	 * @param filename			Name of file to load playlist from
	 * @param maxAgeMillisecs	Max allowable age of file in milliseconds (age in excess of this causes a "STALE" status)
	 * @return Playlist that was loaded
	 */

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist val = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before startLoad, so the time spent loading does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled, this returns null and leaves the status as it
				// was. If it reports failed, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = now - loader.timestamp;
					// The file is accepted if the check is off (<= 0) or its age is within 0..max.
					// For example, with a max of 86400000 ms, a file 90000000 ms old is STALE and
					// null is returned. A negative age (timestamp in the future) is also STALE.
					if (maxAgeMillisecs <= 0L || fileAge >= 0L && fileAge <= maxAgeMillisecs) {
						val = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(val);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return val;
	}

	/**
	 * Reads the stored playlist manager status
	 *
	 * @return status If we're currently loading/expanding/saving a playlist
	 */

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		final SharedPreferences storedPrefs = contextWrapper.getSharedPreferences(Podcast16209_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (null != storedPrefs && storedPrefs.contains(Podcast16209_PlaylistManager.STATE_STATUS)) {
			final String status = storedPrefs.getString(Podcast16209_PlaylistManager.STATE_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name not in PlaylistStatus. Renaming
			// enum constants breaks values already stored.
			rval = PlaylistStatus.valueOf(status);
		}
		return rval;
	}

	public static String getPrefix() { return Podcast16209_PlaylistManager.PREFS_NAME + "."; }

	/**
	 * Sets the current playlist
	 *
	 * @param playlist Playlist to make current
	 */

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file
	 *
	 * @param playlist Playlist to save
	 * @param filename Filename to save playlist to
	 */

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING. broadcastError leaves
		// out the filename extra when it is null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy does not cancel the loader, so a save in
			// progress is left to finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes status to memory and to local store
	 *
	 * @param newStatus Current status to store
	 */

	private void setStatus(final PlaylistStatus newStatus) {
		// broadcastError reports the in-memory status, so setStatus must run before any
		// broadcastError call.
		status = newStatus;
		storeStatus(Podcast16209_PlaylistManager.STATE_STATUS, newStatus);
	}

	/**
	 * Broadcasts that a playlist has been saved
	 *
	 * @param filename	 Filename of playlist
	 */

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Podcast16209_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the status of the Playlist Manager so other elements can query it
	 *
	 * @param name	 Preference name for stored item
	 * @param newStatus Current status to store
	 */

	private void storeStatus(final String name, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(Podcast16209_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(name, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist load/expand/save error
	 *
	 * @param filename	 Filename of playlist
	 * @param playlistId Unique ID of playlist
	 */

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Podcast16209_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast16209_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) intent.putExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(Podcast16209_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist (ie last one loaded/expanded/saved)
	 *
	 * @return Current playlist
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether we're expanding a playlist
	 *
	 * @return TRUE if we are currently expanding a playlist
	 */

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// These checks read the persisted status, not the field. A value stays stored until the
		// next setStatus, even if this service is gone.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether we're loading or expanding a playlist
	 *
	 * @return TRUE if we are currently loading or expanding a playlist
	 */

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether we're saving or expanding a playlist
	 *
	 * @return TRUE if we are currently saving or expanding a playlist
	 */

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when this Service is first created
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this Service is being destroyed
	 */

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING. The expander is cancelled
		// whenever it is expanding or running.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles each queued request intent
	 */

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (Podcast16209_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent, the max age is one day. createLoadIntent always sends
				// 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(Podcast16209_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three cancel flags turns the result into CANCELLED_LOADING.
					// The cancelled flag is never reset once set.
					if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
						if (null != playlist) {
							if (null != playlist) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Podcast16209_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Podcast16209_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Podcast16209_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(Podcast16209_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Podcast16209_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load or setCurrentPlaylist.
				// Without one, ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					// All four ids must name string-array resources. The default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra(Podcast16209_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Podcast16209_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Podcast16209_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Podcast16209_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, so the save is attempted and then rejected
					// by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
													   && intent.getBooleanExtra(Podcast16209_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (null != expander) {
								final String files[] = resources.getStringArray(filesId);
								final String titles[] = resources.getStringArray(titlesId);
								final String descriptions[] = resources.getStringArray(descriptionsId);
								final String trackTypes[] = resources.getStringArray(trackTypesId);
								expanderSetValues(playlist);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation of the expander wins over any built result.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						// EXPANDED is set first. The optional save then moves the status on to
						// SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Podcast16209_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE saves the expanded form.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Podcast16209_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Podcast16209_PlaylistManager.ACTION_SAVE.equals(action)) {
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(Podcast16209_PlaylistManager.EXTRA_FILENAME));
			} else if (Podcast16209_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Copies the source playlist's name, category, link and description onto the builder. This must run
	 * before build.
	 */
	private void expanderSetValues(final Playlist playlist) {
		expander.name = playlist.name;
		expander.category = playlist.category;
		expander.link = playlist.link;
		expander.description = playlist.description;
	}

	/**
	 * Called when this Service is started
	 */

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs before the intent is queued, so it can flag a request that is already running.
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		if (null != intent && Podcast16209_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
