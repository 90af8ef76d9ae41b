/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through a local broadcast and through a status kept in private shared
 * preferences. A load reads a file through a PlaylistLoader and, if the file is fresh, makes it
 * the shared current playlist. An expand builds a new playlist from the current one plus
 * string-array resources, and may then save it. A save writes the current playlist to a file.
 * Cancel requests act at once from onStartCommand by flagging the service and the active loader or
 * builder, and the worker checks those flags after its steps.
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

public class Podcast11106_PlaylistManager extends IntentService {

  /**
   * Volatile so the main thread in onStartCommand and onDestroy can cancel the loader the worker
   * thread is using; the same field holds the loader for both loading and saving.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Builder for the expansion in progress, exposed for the same cross-thread cancellation.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * In-memory copy of the last status set; the error and not-loaded broadcasts read it, so
   * setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a cancel intent and only ever to true, so later queued load and expand requests in
   * this service instance also report cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Playlist shared across the process; set after a successful load or expansion and read by
   * expand and save requests.
   */
  private static Playlist currentPlaylist;

  public Podcast11106_PlaylistManager() {
    super("Podcast11106_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return Podcast11106_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Podcast11106_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status, so callers outside the service can query it with any context.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager
            .getInstance(this);
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while an earlier request is still running on the worker thread; the cancel intent is still
   * passed on and queued, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        // Also cancel any long-running tasks in progress
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Asks the service to stop; onDestroy then cancels whatever is still running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // The loader is not touched while the status is SAVING, so a write under way is left to
    // finish; a running or pending load is flagged cancelled.
    if ((status != PlaylistStatus.SAVING) && (storage != null)) {
      if (storage.isRunning() || storage.isPending()) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time, dispatching on the action; a null intent or
   * an unknown action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename
                = intent.getStringExtra(EXTRA_FILENAME);
        // Max age defaults to 24 hours (24*60*60*1000 = 86,400,000 ms) when the extra is absent; 0
        // turns the staleness check off.
        final long maxAgeMillisecs = intent
                .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty filename skips loading and reports ERROR_LOADING with that filename,
        // which may be null.
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist
                  = loadPlaylist(filename, maxAgeMillisecs);

          // A result is posted only if neither the service, the loader nor any builder left from
          // an expansion was cancelled; otherwise it goes out as CANCELLED_LOADING, even if the
          // load itself succeeded.
          if (!cancelled && ((storage == null) || !storage.isCancelled())
                  && ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              // Post the result
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              // This broadcast carries the status set inside loadPlaylist, such as STALE or
              // NOT_FOUND.
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            // Interrupted - post as cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion needs a current playlist, set by a prior load or by setCurrentPlaylist;
        // without one it reports ERROR_EXPANDING with neither filename nor id.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = Podcast11106_PlaylistManager
                .getCurrentPlaylist();

        if (playlist != null) {
          final String fileId = playlist.id;

          // Each resource id defaults to 0 when its extra is missing.
          final int filesResId = intent.getIntExtra(
                  EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent
                  .getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs both the flag and a filename that is not empty;
          // savePlaylist separately rejects a null filename with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(
                          EXTRA_SAVE_AFTER_EXPANDING, false);

          final Playlist expanded;
          // A cancel that arrived before this point ends the request here, before any resources
          // are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);

            return;
          } else if (playlist != null) {

            Resources resources = getResources();
            if (resources != null) {
              // The new builder is stored in the field so onStartCommand can cancel this
              // expansion; it gets the id and name here, and the rest of the metadata is copied
              // below.
              expander = new Playlist.PlaylistBuilder(
                      playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources
                        .getStringArray(filesResId);
                String[] titles = resources
                        .getStringArray(titlesResId);
                String[] descriptions = resources
                        .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                        .getStringArray(trackTypesResId);

                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.link = playlist.link;
                expander.category = playlist.category;
                expanded = expander
                        .addTracks(files,
                                titles,
                                descriptions,
                                trackTypes)
                        .build();
              } else {
                // Leave expanded null
                expanded = null;
              }
            } else {
              // Leave expanded null
              expanded = null;
            }
          } else {
            // Leave expanded null
            expanded = null;
          }

          // A cancel during the build outranks any result. On success, AudioService is told with
          // the playlist as it was before expansion, and only then is the shared current playlist
          // replaced.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fileId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            if (expanded != null) {
              Podcast11106_PlaylistManager.currentPlaylist = expanded;
              broadcastPlaylistExpanded(expanded);
            }

            // The save runs in the same request after the expanded broadcast, so receivers see
            // EXPANDED first and then SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, fileId);
          }
        } else {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current when this intent is handled, not when it was sent.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent
                .getStringExtra(EXTRA_FILENAME);
        savePlaylist(Podcast11106_PlaylistManager
                .getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when it loaded and is fresh; every other outcome sets its own status
   * and returns null, and the caller chooses the broadcast from that.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist;

    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // Time is taken before loading, so the age compares the file timestamp with the moment the
        // request began.
        long now = System.currentTimeMillis();

        storage.load(this, filename);
        // A cancelled load returns null without changing the status, leaving LOADING for the
        // caller to replace with CANCELLED_LOADING.
        if (storage.isCancelled() || storage.hasFailed()) {
          if (storage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        long age = now - storage.timestamp;

        // A timestamp in the future (negative age) also counts as stale. Example: with the default
        // 86,400,000 ms limit, a file saved 25 hours earlier gives an age of 90,000,000 ms, so it
        // is STALE and null is returned.
        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } else {
          playlist = storage.getPlaylist(this);

          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded((Playlist) playlist);
        }
      } catch (FileNotFoundException ex) {
        // A missing file is caught before the general IOException so it gets its own NOT_FOUND
        // status.
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    } else {
      return null;
    }

    return playlist;
  }

  /**
   * Writes through a new loader that wraps the playlist; a null playlist, a null or empty
   * filename, or an IOException each end in ERROR_SAVING with the filename broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null)
            && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the shared field, where onDestroy sees the SAVING status and leaves this loader
      // alone.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) {
        return;
      }

      try {
        storage.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every failure and cancellation shares this one action; receivers tell them apart by the status
   * name and by whichever of filename or playlist id is present.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String filename,
          Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Publishing the loaded playlist as current here is what lets later expand and save requests
      // use it.
      Podcast11106_PlaylistManager.currentPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist expanded) {
    if (expanded != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      Podcast11106_PlaylistManager.currentPlaylist = expanded;

      intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the status persisted by setStatus, falling back to UNKNOWN when none has been stored
   * yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
            PACKAGE_PREFIX,
            Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs
              .getString(PREF_STATUS,
                      PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void setStatus(PlaylistStatus status) {
    // Keep our own status and persist it for other contexts
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void putStatus(String prefName, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
            PACKAGE_PREFIX,
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(prefName,
                status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows,
        // and a receiver calling getStatus sees it.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Builds an explicit load request for this service with a max age of 0, which turns off the
   * staleness check so a saved playlist of any age loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast11106_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME,
            filename);
    intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            0L);

    return intent;
  }

  /**
   * Names the private preferences file that holds the status; getPackagePrefix returns it with a
   * trailing dot.
   */
  private static final String PACKAGE_PREFIX
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  private static final String ACTION_LOAD
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.CANCEL";

  private static final String EXTRA_STATUS
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID
          = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";

  private static final String ACTION_BROADCAST_ERROR
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED
          = "com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static String getPackagePrefix() {
    return PACKAGE_PREFIX + ".";
  }

}
