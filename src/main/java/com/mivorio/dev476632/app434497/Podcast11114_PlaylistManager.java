/*
 * Runs playlist work on the IntentService's worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in shared preferences, so other
 * components can poll it through readStatus and the is* helpers. The static currentPlaylist links
 * the actions: a successful load or expand stores it, and EXPAND and SAVE read it, so a load must
 * succeed before either does anything useful. Each outcome is reported as a local broadcast whose
 * action starts with getActionPrefix().
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev476632.app434497.Playlist.PlaylistBuilder;
import com.mivorio.dev476632.app434497.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11114_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for the LOAD, EXPAND, SAVE and CANCEL actions and for every broadcast action
	 * this service sends, so senders and receivers must build their actions from it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive limit; without this extra, onHandleIntent falls back to 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Podcast11114_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Static, so it outlives each service instance; it is written by the loaded and expanded
	 * broadcasts and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * updates these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistBuilder;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Keeps the in-memory copy that the broadcasts report and the persisted copy that readStatus
	 * reads in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name that
	 * putStatus wrote under the same preference file and key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made after a broadcast already
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Podcast11114_PlaylistManager() {
		super("Podcast11114_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running while the service is destroyed; only a pending
		// or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, before the intent is queued, so it can
			// interrupt the load, build or save that onHandleIntent is running right now.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds =
						intent.getLongExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and sends no loaded or
				// not-loaded broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancelled loader leaves loadPlaylist returning null with the status still
				// LOADING, so this check turns that case into CANCELLED_LOADING before it can be
				// reported as not loaded.
				if (cancelled
						|| ((playlistLoader != null && playlistLoader.isCancelled())
								|| (playlistBuilder != null && playlistBuilder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist here means loadPlaylist already set STALE, NOT_FOUND or
				// ERROR_LOADING, and the not-loaded broadcast passes that status along.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The playlist is captured once, so a later change to the static field does not
				// alter the playlist this expansion works on.
				Playlist sourcePlaylist = currentPlaylist;
				String id = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				id = sourcePlaylist.id;
				int audioFilesArrayResId =
						intent.getIntExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayResId =
						intent.getIntExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayResId =
						intent.getIntExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesArrayResId =
						intent.getIntExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename =
						intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename still reads the flag; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
							intent.getBooleanExtra(
									"com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistBuilder != null) {
							String[] audioFiles = resources.getStringArray(audioFilesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							playlistBuilder.author = sourcePlaylist.author;
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
							playlistBuilder.description = sourcePlaylist.description;
							playlistBuilder.link = sourcePlaylist.link;
							playlist = playlistBuilder.addTracks(audioFiles, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a CANCEL that arrives while addTracks or build is running.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The source playlist, not the expanded one, goes to AudioService; the
					// expanded playlist becomes currentPlaylist through the broadcast below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					// The save runs only after the expanded broadcast, so listeners hear EXPANDED
					// before SAVING and SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				// Saves whatever a previous load or expand left in currentPlaylist; if that is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the age covers the load time as well.
				// Example: with the 86,400,000 ms default and a timestamp 90,000,000 ms earlier,
				// the age exceeds the limit and the status becomes STALE.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long loadTime = playlistLoader.timestamp;
					long age = currentTime - loadTime;
					// A negative age means the timestamp lies in the future; that is treated as
					// stale too. On STALE the result is null and AudioService is not told.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Each failure path, whether no playlist, no filename or an IOException, falls through to
		// the single ERROR_SAVING report at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with a saving one means a later CANCEL or onDestroy acts on the
			// save instead of the earlier load.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set only when a loaded broadcast is actually sent, so receivers
		// can read it back through getCurrentPlaylist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why the load failed from this status, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The filename and playlist id extras are added only when present, so receivers must allow
	 * either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
