/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * instance field and in private shared preferences, so other components can query progress through
 * readStatus and the isLoading, isSaving and isExpanding helpers without binding to the service. A
 * playlist that loads or expands successfully is kept in the static lastPlaylist. Expand and save
 * take their input from that field, so a load or setLastPlaylist must come first. Cancel requests
 * are acted on in onStartCommand, which sets flags and cancels the running loader or builder.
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

public class Podcast11445_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names below are built on this prefix. The EXTRA_ names use their
	 * own literal prefix instead.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.";
	}

	/**
	 * All four actions are dispatched in onHandleIntent. CANCEL is also checked in onStartCommand.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	/**
	 * Sent by broadcastError with the current status name in EXTRA_STATUS, plus the filename and
	 * playlist id when they are non-null.
	 */
	private static final String B_ERROR = getPrefix() + "broadcast.ERROR";
	
	private static final String B_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * LOADED carries the filename and the playlist id. NOT_LOADED carries the status name and the
	 * filename, for example NOT_FOUND, ERROR_LOADING or STALE.
	 */
	private static final String B_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String B_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * A value of 0 or less disables the age check in loadPlaylist, because STALE is only set when
	 * maxAge > 0.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Only takes effect together with a non-empty EXTRA_FILENAME on an expand request.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds PlaylistStatus.name(), which receivers can turn back into a constant with
	 * PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The most recently loaded or expanded playlist. */
	private static Playlist lastPlaylist; 

	/**
	 * Name of the shared preferences file shared by putStatus and readStatus. STATUS is the key
	 * inside it.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Builds an explicit intent for this service. Because maxAge is 0, loadPlaylist skips the age
	 * comparison entirely.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11445_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Tell the Manager to treat the Playlist as fresh
		
		return intent;
	}
	
	/** Returns the most recently used Playlist. */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the key is absent. setStatus stores constant names, so those values
	 * round-trip through valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the status from shared preferences to allow other components to see this information
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Written by onStartCommand and read on the worker thread. volatile makes the write visible
	 * there without locking.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader fileTask; // Kept here to allow cancelling. 
	private volatile PlaylistBuilder expander; // Kept here to allow cancelling.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The in-memory copy that the broadcast methods read for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast11445_PlaylistManager() {
		super("Podcast11445_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough;
	 * otherwise it returns null. The time is read before the blocking load, so age is measured
	 * from the start of the request.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {

		Playlist playlist = null;

		// Stored in the field before the blocking call so that onStartCommand and onDestroy can
		// mark it cancelled.
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				long now = System.currentTimeMillis();
				fileTask.load(this, filename); // Blocking call
				// Returns null. A cancel leaves the status unchanged, so the caller reports it; a
				// failure sets ERROR_LOADING.
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					// Cancelled!
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long elapsed = now - fileTask.timestamp; // Treat negative values as stale since setting time can make this negative
					// Example: with maxAge 86400000 and elapsed 3600000, the playlist is fresh.
					// With elapsed 90000000, the status is STALE and null is returned.
					if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it. Reversing the order would be rejected by the compiler.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent(B_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent(B_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running while the status is SAVING, so a save in
		// progress is not cut off.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read, so isLoading returns true straight away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge); // Blocking call
					// && binds tighter than ||, so any one of the flag, a cancelled loader or a
					// cancelled builder counts as a cancel. expander may still hold the builder
					// from an earlier expand.
					if (cancelled || (fileTask != null) && fileTask.isCancelled() || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Not found, error, or stale
						final Intent intent2 = new Intent(B_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					} else {
						if (playlist != null) {
							final Intent intent2 = new Intent(B_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on success, so a failed load keeps the
							// previous playlist.
							setLastPlaylist(playlist);
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the last loaded playlist. If there is none, the status
				// becomes ERROR_EXPANDING and neither id nor filename is broadcast.
				Playlist unexpandedPlaylist = lastPlaylist;
				if (unexpandedPlaylist != null) {
					final String id = unexpandedPlaylist.id;
					boolean save = false;
					// Each resource id defaults to 0 when absent. The four string arrays are
					// handed together to addTracks.
					final int filesResID = intent.getIntExtra(Podcast11445_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(Podcast11445_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(Podcast11445_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(Podcast11445_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast11445_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(Podcast11445_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					// A cancel that arrived before building returns early, so no builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so that a cancel can reach it.
							expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// These settings are copied so the expanded playlist keeps the
								// author, image, description and link of the source.
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded source playlist. lastPlaylist
							// is then replaced with the expanded one.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							if (playlist != null) {
								final Intent intent2 = new Intent(B_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								setLastPlaylist(playlist);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							// Save immediately, if instructed to do so.
							if (save) {
								// Runs on the same worker call after the EXPANDED broadcast. The
								// status moves to SAVING, then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was loaded or expanded last.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs when the start command is delivered rather than when the worker reaches it, so
			// it can reach a task that is already running. The intent still goes to super and
			// later arrives in onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void putStatus(String extra, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(extra, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reports ERROR_SAVING without touching fileTask when there is no playlist or no usable
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading task, and onDestroy leaves this one running while the status is
			// SAVING.
			fileTask = new PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename); // Blocking call
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step. Broadcasts read the field, while other
	 * components read the preference.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

}
