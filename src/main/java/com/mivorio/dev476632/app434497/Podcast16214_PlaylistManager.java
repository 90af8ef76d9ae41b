/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load stores its result in the static
 * currentPlaylist. An expand rebuilds that playlist with tracks from string-array resources, and a
 * save writes it out under a file name. Every status change goes through setStatus, which keeps
 * the instance field and a SharedPreferences entry in step, so other components can query progress
 * through the static getStatus helpers. Cancellation arrives through onStartCommand on the main
 * thread and reaches the worker through volatile fields.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Podcast16214_PlaylistManager extends IntentService {

	/**
	 * Used both as the prefix of every ACTION_ constant and as the SharedPreferences file name
	 * that holds the status.
	 */
	private static final String PACKAGE = "com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager";
	private static final String EXTRA_PACKAGE = "com.mivorio.dev476632.app434497.PlaylistManager";

	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	public static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME  = EXTRA_PACKAGE + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";

	public static final String ACTION_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PACKAGE + ".broadcast.ERROR";

	private static final String STATUS = "STATUS";

	/**
	 * Shared by every instance and by callers of the static accessors; set after a successful load
	 * or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy mark these cancelled on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never reset in this class, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast16214_PlaylistManager() {
		super("Podcast16214_PlaylistManager");
	}

	/**
	 * Returns the exact string that each ACTION_ constant starts with, including the dot.
	 */
	public static String getPackagePrefix() {
		return PACKAGE + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
	 * loads; leaving the extra out would instead apply the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast16214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works from any component
	 * without a service instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PACKAGE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS)) {
				String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			} 
		}
		return status;
	}

	private void saveStatusPreference(String name, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				PACKAGE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on stale, missing, I/O error, cancelled or failed loads. A cancelled load
	 * leaves the status LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Taken before load runs, so the time spent loading does not add to the age.
		long now = System.currentTimeMillis();
		this.loader = new Playlist.PlaylistLoader();
		try {
			if (this.loader != null) {
				this.loader.load(this, name);
				if (!this.loader.isCancelled() &&
						!this.loader.hasFailed()) {
					// Example with the 24-hour default of 86,400,000 ms: a timestamp 30 hours old
					// gives an age of 108,000,000, which exceeds the limit and yields STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					long ageMillisecs = now - this.loader.timestamp;
					// A zero or negative max age skips the age check.
					if (maxAgeMillisecs > 0) {
						if ((ageMillisecs < 0) ||
								(ageMillisecs > maxAgeMillisecs)) {
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (java.io.FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error broadcast
	 * before any writing; otherwise the playlist is wrapped in a new loader, which onDestroy
	 * leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		if ((null == playlist) || (null == name) || "".equals(name)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(name, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, name);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(name);
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(name, null);
			}
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the preference feeds getStatus, so both must
	 * change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPreference(STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is in progress, so a save still running
		// is not cut off; the expander is cancelled whenever it is pending or running.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) &&
				(this.loader.isPending() ||
						this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) &&
				(this.expander.isPending() ||
						this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to 24 hours (86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if ((null == playlistName) || "".equals(playlistName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistName, null);
				} else {
					final Playlist playlist = this.loadPlaylist(playlistName, maxAgeMillisecs);
					// Cancellation wins over the load result: even a playlist that did load is not
					// stored in currentPlaylist and is reported as CANCELLED_LOADING.
					if (this.cancelled || 
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistName, null);
					} else {
						if (null == playlist) {
							// A null result here comes with status STALE, NOT_FOUND or
							// ERROR_LOADING, which receivers read from EXTRA_STATUS.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistName);
							this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						} else {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistName);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expand works on the playlist left by an earlier load or expand; with none, it
				// fails at once with ERROR_EXPANDING.
				Playlist playlist = Podcast16214_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistName = null;
				String playlistId = (playlist != null ? playlist.id : null);
				// A cancel that arrived before this intent was handled stops the expand before any
				// resources are read.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(playlist.id, 
								playlist.name);
						if (this.expander != null) {
							// The four extras are string-array resource ids, and their arrays are
							// passed together to addTracks.
							int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							int descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							final String[] fileNames = resources.getStringArray(filesArrayId);
							final String[] titles = resources.getStringArray(titlesArrayId);
							final String[] descriptions = resources.getStringArray(descsArrayId);
							final String[] trackTypes = resources.getStringArray(typesArrayId);
							// Copied from the current playlist, so with the id and name given to
							// the constructor the rebuilt playlist keeps the same metadata.
							this.expander.author = playlist.author;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.category = playlist.category;
							this.expander.description = playlist.description;
							expandedPlaylist = this.expander.addTracks(fileNames, titles,
									descriptions, trackTypes).build();
							playlistName = intent.getStringExtra(EXTRA_FILENAME);
							// Saving needs both a non-empty name and the flag; a null name passes
							// this check but is then rejected by savePlaylist with ERROR_SAVING.
							saveAfterExpanding = (!"".equals(playlistName) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						}
					}
				}
				// A cancel during addTracks or build is checked only afterwards, so the built
				// playlist is dropped rather than published.
				if (this.expander != null &&
						this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, and the optional save runs after it, so
							// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, playlistName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if no load or expand has set it,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Podcast16214_PlaylistManager.getCurrentPlaylist();
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, playlistName);
			} else if (ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * EXTRA_STATUS carries the status set just before this call; the name and id extras are added
	 * only when non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while the worker may still be busy with
		// an earlier load or expand, so a cancel can take effect here at once.
		if (intent == null) {
			; // noop
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;	
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service also leads to onDestroy, which repeats its own cancellation
			// checks.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, and it later reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
