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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread. That is how CANCEL can reach a load or expansion that is
 * already running, and why the shared fields are volatile.
 */
public class Podcast11100_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status;
	/**
	 * This is static so it outlives each service instance. LOAD and EXPAND set it when they
	 * succeed, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Podcast11100_PlaylistManager() {
		super("Podcast11100_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.LOAD",
				null, context, Podcast11100_PlaylistManager.class);

		// Add the extras to the load intent
		loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
		// saved file of any age.
		loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}


	/**
	 * Returns null when the load is cancelled, failed, stale or unreadable. A cancelled loader
	 * returns without changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long freshageMS) {
		// Create a helper for this operation
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Load the playlist from the given file
			long nowMS = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Check the age of the loaded playlist
			long ageMS = nowMS - loader.timestamp;
			// A freshageMS of 0 or less accepts any age. A negative age, from a timestamp in the
			// future, counts as stale. For example, with 86,400,000 ms (24 h) and a file saved 25
			// h ago, ageMS is 90,000,000 and the result is STALE.
			if (freshageMS <= 0 || (ageMS >= 0 && ageMS <= freshageMS)) {
				// The playlist is fresh enough.
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			}
			// The playlist is too old to use
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Reads the copy that setStatus stores, so callers can query it without a running service.
	 * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the latest status from the Preferences store
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Is there a playlist and a valid filename?
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			// Save the playlist to disk.
			loader.save(
					this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored status in step. commit() writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		// The action for this intent
		broadcastIntent
				.setAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent
				.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);

		// Broadcast it to our listeners
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String statusType, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusType, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.ERROR");
		broadcastIntent
				.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}

		// Broadcast it to our listeners
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status2 = getStatus(contextWrapper);
		return (status2 == PlaylistStatus.SAVING)
				|| (status2 == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the LocalBroadcastManager
		this.broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're in the middle of saving the playlist,
		// then let the loader continue until it finishes.

		// If we are loading or expanding, then cancel
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, even while saving.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Load parameters
			final String filename = intent
					.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
			// The default of 86,400,000 ms (24 h) applies only when the extra is missing.
			// createLoadIntent always sets it to 0.
			final long freshAgeMS = intent.getLongExtra(
					"com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// Is the filename valid?
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist from disk
			final Playlist playlist = loadPlaylist(filename, freshAgeMS);

			// Were we cancelled?
			if (cancelled || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Were we able to load a playlist?
			if (playlist != null) {
				// Broadcast an intent to indicate that
				// we have successfully loaded the playlist.
				if (playlist != null) {
					// The current playlist is set before sending, so receivers of PLAYLIST_LOADED
					// can read it from getCurrentPlaylist.
					Intent broadcastIntent = new Intent();

					// The action for this intent
					broadcastIntent
							.setAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent
							.addCategory("android.intent.category.DEFAULT");

					// Keep the loaded playlist as the current one.
					Podcast11100_PlaylistManager
							.setCurrentPlaylist(playlist);

					broadcastIntent.putExtra(
							"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					// Broadcast it to our listeners
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// Broadcast an intent to indicate that
			// we were unable to load the playlist.
			Intent broadcastIntent = new Intent();

			// The action for this intent
			broadcastIntent
					.setAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent
					.addCategory("android.intent.category.DEFAULT");

			// At this point the status is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS",
					status.name());
			broadcastIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
					filename);

			// Broadcast it to our listeners
			broadcaster.sendBroadcast(broadcastIntent);
		} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Load parameters.
			Playlist expandedPlaylist = null;
			String playlistID = null;
			Resources res = null;
			// Expansion works on whatever playlist was last stored. If there is none, it ends with
			// ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			boolean savePlaylistAfterExpanding = false;

			if (playlist != null) {
				// Get the playlist ID
				playlistID = playlist.id;

				// Get the resource IDs.
				final int filesResID = intent.getIntExtra(
						"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra(
						"com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra(
						"com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra(
						"com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra(
						"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. In that case savePlaylist later reports
				// ERROR_SAVING.
				if ((!"".equals(filename))
						&& intent.getBooleanExtra(
								"com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)) {
					savePlaylistAfterExpanding = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Fetch the resources from our Resources instance
					res = this.getResources();

					if (res != null) {
						// Expand the playlist
						// Create a builder
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (expander != null) {
							// Add the tracks
							final String[] files = res
									.getStringArray(filesResID);
							final String[] titles = res
									.getStringArray(titlesResID);
							final String[] descriptions = res
									.getStringArray(descriptionsResID);
							final String[] trackTypes = res
									.getStringArray(trackTypesResID);

							// Copy the playlist attributes
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;

							expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Were we cancelled?
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			// Were we able to expand the fetched playlist?
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				// Broadcast an intent to indicate that
				// we have successfully expanded the playlist.
				if (expandedPlaylist != null) {
					// The expanded playlist becomes current before sending, so receivers of
					// PLAYLIST_EXPANDED read it from getCurrentPlaylist.
					Intent broadcastIntent = new Intent();

					// The action for this intent
					broadcastIntent
							.setAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent
							.addCategory("android.intent.category.DEFAULT");

					// Keep the expanded playlist as the current one.
					Podcast11100_PlaylistManager
							.setCurrentPlaylist(expandedPlaylist);

					broadcastIntent.putExtra(
							"com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);

					// Broadcast it to our listeners
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs after the EXPANDED broadcast. It moves the status to SAVING, then
				// to SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanding) {
					// Save the playlist
					final String filename = intent.getStringExtra(
							"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
		} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Load the name of the file to save the playlist in.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(
					"com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This is handled here because onHandleIntent would see CANCEL only after the current
			// job ends. The intent is still queued by super.onStartCommand.
			if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel any active load or expansion
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// onDestroy follows, and it cancels the loader too unless the status is SAVING.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
