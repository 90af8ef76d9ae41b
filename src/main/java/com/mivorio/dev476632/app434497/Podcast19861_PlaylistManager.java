/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, SAVE
 * writes the current playlist to a file, and CANCEL stops work in progress. The current playlist
 * lives in a static field that LOAD and EXPAND replace and SAVE reads. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status.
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

public class Podcast19861_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
	 * volatile. broadcastError and the NOT_LOADED broadcast send its name, so it must be set
	 * before they run.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The builder and loader of the current step are kept here so onStartCommand and onDestroy can
	 * cancel them from the main thread while onHandleIntent is still using them. savePlaylist also
	 * replaces loader with one that wraps the playlist to save.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance. It is set by a successful LOAD
	 * or EXPAND and by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, before any intent is handled, so every broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast19861_PlaylistManager() {
		super("Podcast19861_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast19861_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE, (long) 0);
		return result;
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale, is not found or throws an
	 * IOException. If the loader is cancelled without throwing, status stays as the caller left
	 * it; if it fails without throwing, status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Elapsed time runs from the loader's timestamp to the moment loading began. With
				// the default max age of 86,400,000 ms, a timestamp 90,000,000 ms before startTime
				// exceeds the limit and gives STALE. A timestamp after startTime gives a negative
				// value and is also STALE.
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedTime = startTime - loader.timestamp;
					if (maxAge <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale ones are not
						// passed on and the caller gets null.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that setStatus stored under PREF_STATUS in the same preferences file,
	 * returning UNKNOWN until a status has been saved. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String prefsName = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager";
		String statusPrefName = PREF_STATUS;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusPrefName)) {
			String statusString = prefs.getString(statusPrefName,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * With no playlist, or a null or empty name, it reports ERROR_SAVING without touching the
	 * file. Otherwise status moves SAVING then SAVED, or ERROR_SAVING if the write throws
	 * IOException, and a broadcast follows in both outcomes.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so
	 * readStatus called right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(Podcast19861_PlaylistManager.PREF_STATUS, status);
	}

	private void broadcastSaved(String playlistFilename) {
		final String intentAction = Podcast19861_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(intentAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast19861_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		String prefsName = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failing status first; filename and id are
	 * added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final String intentAction = Podcast19861_PlaylistManager.BROADCAST_ERROR;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(intentAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast19861_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != playlistFilename) {
			broadcastIntent.putExtra(Podcast19861_PlaylistManager.EXTRA_FILENAME,
					playlistFilename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(Podcast19861_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left alone so onDestroy does not mark a write as cancelled. A
		// pending or running load is flagged cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != builder && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing max age extra defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename,
							maxAge);
					// Cancellation wins over any loaded result. The flag, a loader marked
					// cancelled by onStartCommand or onDestroy, or a cancelled builder all report
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (null != builder && builder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (null != loadedPlaylist) {
							if (null != loadedPlaylist) {
								final String intentAction = BROADCAST_PLAYLIST_LOADED;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(intentAction);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the current one before receivers
								// hear of it, so a receiver calling getCurrentPlaylist gets it.
								Podcast19861_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Null here means NOT_FOUND, STALE, ERROR_LOADING or a cancelled
							// loader that set no status; the status extra tells receivers which
							// one applied.
							final String intentAction = BROADCAST_PLAYLIST_NOT_LOADED;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(intentAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				Playlist originalPlaylist = null;
				String expandedPlaylistFilename = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
				// without one it fails at once.
				originalPlaylist = Podcast19861_PlaylistManager.currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					expandedPlaylist = null;
					String playlistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing. The fourth array,
					// passed to addTracks after descriptions, is read from
					// EXTRA_TRACK_TYPES_RES_ID.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int durationsResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false)
							&& !"".equals(expandedPlaylistFilename);
					// An early cancel returns before any resources are read or the builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(
									originalPlaylist.id,
									originalPlaylist.name);
							if (null != builder) {
								String[] audioFiles = resources
										.getStringArray(filesResId);
								String[] audioTitles = resources
										.getStringArray(titlesResId);
								String[] audioDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] audioDurations = resources
										.getStringArray(durationsResId);
								// The new builder takes only id and name from its constructor, so
								// these four fields are copied to keep the original's settings in
								// the expanded playlist.
								builder.shuffleMode = originalPlaylist.shuffleMode;
								builder.author = originalPlaylist.author;
								builder.imageUrl = originalPlaylist.imageUrl;
								builder.link = originalPlaylist.link;
								expandedPlaylist = builder.addTracks(
										audioFiles,
										audioTitles,
										audioDescriptions,
										audioDurations)
										.build();
							}
						}
					}
					// A builder cancelled during the build reports CANCELLED_EXPANDING before the
					// result is checked.
					if (null != builder && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist; the current playlist is
							// swapped for the expanded one just after.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (null != expandedPlaylist) {
								final String intentAction = BROADCAST_PLAYLIST_EXPANDED;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(intentAction);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast19861_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent
										.putExtra(
												EXTRA_PLAYLIST_ID,
												expandedPlaylist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
							// Saving follows the EXPANDED broadcast, so receivers see the
							// expansion first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist,
										expandedPlaylistFilename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. savePlaylist sets SAVING again and handles a
				// null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = Podcast19861_PlaylistManager.currentPlaylist;
				String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
		// effect while an earlier intent is still being handled. The CANCEL intent is still queued
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}
				// stopSelf asks the service to stop; onDestroy then also cancels a builder that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions accepted by onHandleIntent, and by onStartCommand for CANCEL.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys; the filename, status and playlist id extras are also used in outgoing
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Actions of the local broadcasts sent through broadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.Podcast19861.PlaylistManager.broadcast.ERROR";
	/**
	 * Key under which setStatus stores and readStatus reads the status name.
	 */
	public static final String PREF_STATUS = "STATUS";
}
