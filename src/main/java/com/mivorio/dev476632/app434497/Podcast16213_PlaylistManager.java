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
 * Starts an IntentService to load (deserialize) a playlist of tracks from a file. Or save a playlist to a file. Or
 * expand the last playlist with the tracks listed in string array resources.
 * <p>
 * Messages to send to this class:
 * <ul>
 * <li>{@link #ACTION_LOAD}: Deserialize a {@link Playlist} from a file on the device. Extras: <br/>
 * {@link #EXTRA_FILENAME} - the name of the file.<br/>
 * {@link #EXTRA_MAX_AGE_MILLISECS} - maximum allowable age of the file in milliseconds; 0 or less disables the
 * check; older files give a {@link PlaylistStatus#STALE} status
 * <li>{@link #ACTION_SAVE}: Save the last {@link Playlist} fetched from this class. Extras:<br/>
 * {@link #EXTRA_FILENAME} - the name of the file.<br/>
 * <li>{@link #ACTION_EXPAND}: Expand the last {@link Playlist} fetched from this class, with the tracks listed in
 * string array resources. Extras:<br/>
 * {@link #EXTRA_FILES_RES_ID} - resource id of string array containing the file names<br>
 * {@link #EXTRA_TITLES_RES_ID} - resource id of string array of titles corresponding to string array for files res id<br>
 * {@link #EXTRA_DESCRIPTIONS_RES_ID} - resource id of string array of descriptions corresponding to string array for
 * files res id<br>
 * {@link #EXTRA_TRACK_TYPES_RES_ID} - resource id of string array of track types corresponding to string array for
 * files res id<br>
 * {@link #EXTRA_FILENAME} - the name of the file (supplied if saving the expanded playlist afterwards)<br>
 * {@link #EXTRA_SAVE_AFTER_EXPANDING} - should it be saved into a file, after expanding completes.<br>
 * <li>{@link #ACTION_CANCEL}: Halts loading, saving, or expanding.
 * </ul>
 * <p>
 * The service queues up multiple commands and executes them one at a time (on its own thread), so for example if a
 * "save" command follows on from an "expand" command, the service will execute the "save" after completing the
 * "expand".
 */
public class Podcast16213_PlaylistManager extends IntentService {
	/**
	 * Load a serialized {@link Playlist} from a file on the device.<br/>
	 * Extras: {@link #EXTRA_FILENAME}, {@link #EXTRA_MAX_AGE_MILLISECS}
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.LOAD";

	/**
	 * Expand the last {@link Playlist} fetched from this class, with the tracks listed in string array
	 * resources.<br/>
	 * Extras: {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}, {@link #EXTRA_FILENAME}, {@link #EXTRA_SAVE_AFTER_EXPANDING}
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.EXPAND";

	/**
	 * Save the last {@link Playlist} fetched from this class, to a file on the device.<br/>
	 * Extras: {@link #EXTRA_FILENAME}
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.SAVE";

	/**
	 * Halts loading, saving, or expanding.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.CANCEL";

	/**
	 * Extra resource id of string array of filenames corresponding to the files in the (expanded) playlist.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra resource id of string array of titles corresponding to string array for files res id
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra resource id of string array of descriptions corresponding to string array for files res id
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra resource id of string array of track types corresponding to string array for files res id
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra The (internal storage) filename of the persisted (serialized) playlist.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";

	/**
	 * Extra Whether to save the playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra the maximum age of the file; older files generate a {@link PlaylistStatus#STALE} status
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast action if playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Any error occurred with this service.<br/>
	 * Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.ERROR";

	/**
	 * Playlist saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Playlist expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * What happened to the last playlist request to this playlist manager service.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";

	/**
	 * Playlist ID extra.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Cache for the last playlist fetched by this service
	 */
	private static Playlist lastPlaylist;
	/**
	 * The active playlist loader
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * The active playlist builder
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Whether work has been cancelled
	 */
	private volatile boolean cancelled;
	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The status of the last playlist request to this service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create new one.
	 */
	public Podcast16213_PlaylistManager() {
		// The name labels the worker thread; every intent is handled on it, one at a time, in
		// arrival order.
		super("Podcast16213_PlaylistManager");
	}

	/** Get a {@link #ACTION_LOAD load playlist intent} with the given filename. */
	static Intent newLoadIntent(Context context, String playlistFilename)
	{
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns the age check off; without this extra the load handler falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // no age checking
		return intent;
	}

	/**
	 * Deserializes a playlist from the file; incorrect path or name; corrupt file; incompatible playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null if the file is stale, missing, unreadable, cancelled or failed; the stored
		// status says which.
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can mark this loader cancelled from the
		// main thread.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Age is measured from when the read starts, so a slow read does not add to it.
				long startMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: a file modified 25 hours ago gives 90000000 ms, which is over a
					// one-day limit of 86400000 ms, so it is STALE.
					long ageMillis = startMillis - storage.timestamp;
					// A negative age, meaning a modification time in the future, also counts as
					// stale, but only when maxAgeMillis is positive.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service that a playlist has been loaded.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Kept apart from ERROR_LOADING so a missing file can be told from an unreadable
				// one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status of the last playlist request.
	 *
	 * @param context any context from this application
	 *
	 * @return the playlist status or {@link PlaylistStatus#UNKNOWN} if none found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match storeStatus, or readers only ever see
		// UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		// This prefix fits the ACTION_ and BROADCAST_ strings only; the EXTRA_ strings lack the
		// "Podcast16213." part.
		return "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.";
	}

	/** Remember the playlist for later saving. */
	static void setLastPlaylist(final Playlist playlist) {
		// Static, so it is shared by every instance and outlives a stopped service for as long as
		// the process lives.
		lastPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader running, so the write can
			// complete.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Returning here skips the error reporting below, which is reached only on bad
				// arguments or an IOException.
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the last playlist request.
	 */
	private void setStatus(final PlaylistStatus actionStatus) {
		// The field feeds this instance's broadcasts; the persisted copy is what the static is...
		// helpers read from other components.
		status = actionStatus;
		storeStatus("STATUS", actionStatus);
	}

	/**
	 * Tell other components within this application that the playlist was saved to a file
	 *
	 * @param filename The name of the file containing the playlist.
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Storing the status is part of the control flow, so it happens synchronously.
	 */
	private void storeStatus(String prefName, PlaylistStatus actionStatus) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefName, actionStatus.name());
				// commit() writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename   optional name of file which had trouble being loaded/saved.
	 * @param playlistId optional ID of the playlist that was being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets up the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because every broadcast in onHandleIntent relies on it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading or expanding.
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is never cancelled here; only loading is cut short.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A new intent has been delivered to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read, so a missing filename still moves from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of 0 or less disables the
				// check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Check whether loading was cancelled meanwhile
					final boolean isCancelled = cancelled || (storage != null && storage.isCancelled()) ||
							(builder != null && builder.isCancelled());
					// A cancel takes precedence even when a playlist was returned.
					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Tell other components within this client that the playlist has been loaded
							Intent newPlaylistIntent = new Intent();
							newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced only on a successful load, so a later SAVE or
							// EXPAND acts on this playlist.
							lastPlaylist = loadedPlaylist;
							newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(newPlaylistIntent);
						}

					} else {    // couldn't load the playlist file
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, because setLastPlaylist may replace the static field during the
				// work.
				Playlist playlist = lastPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					// Resource ids of the string arrays describing the tracks
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename turns saving off; a null one lets savePlaylist reject
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in a field so a cancel from onStartCommand or onDestroy
							// reaches the running builder.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								// The settings are copied from the original, so only the track
								// list changes.
								builder.author = playlist.author;
								builder.link = playlist.link;
								builder.source = playlist.source;
								builder.imageUrl = playlist.imageUrl;
								// The four arrays are parallel: index i of each describes the same
								// track.
								expanded = builder.addTracks(files, titles, descriptions, types).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}

					// Checked first, so a cancel during addTracks or build wins over a non-null
					// result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							// Tell other components within this client that the full playlist has been built
							Intent newPlaylistIntent = new Intent();
							newPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache now holds the expanded playlist, so a following SAVE
							// writes the full version.
							lastPlaylist = expanded;
							newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(newPlaylistIntent);
						}
						if (saveAfterExpanding) {
							// Runs before the next queued intent, so a SAVE queued after this
							// EXPAND sees the saved result.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well, so isSavingOrExpanding reports true before savePlaylist
				// starts.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Cancels an in-progress task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancellation must not be queued up, otherwise it would only happen after the task has finished
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is never cleared, so any load or expand still handled by this instance
				// is treated as cancelled.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service runs onDestroy, which also cancels a loader or builder that
				// is still pending.
				stopSelf();
			}
		}
		// The CANCEL intent is queued as well; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
