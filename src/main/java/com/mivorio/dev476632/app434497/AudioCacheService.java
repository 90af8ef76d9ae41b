/*
 * Keeps a map of cached audio downloads for each named cache file and hands the real work to
 * separate services started by intent: a file downloader, a cache loader, a cache saver and an
 * updater. It then reacts to their local broadcasts to update item state, show or drop one shared
 * foreground notification, and re-broadcast its own status events. A static registry holds every
 * map by file name, and currentCache and currentFileName pick the active one. pendingDownloads and
 * foregroundCount keep the startForeground and stopForeground calls balanced, and the loading,
 * saving and pending file names stop duplicate load and save requests. A save runs when a status
 * change is newer than the last finished save.
 */
package com.mivorio.dev476632.app434497;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev476632.app434497.AudioCacheMap.DeleteCallback;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as a CacheSnapshot through getProgress and getState, which read from whichever map is
 * currently active.
 */
public class AudioCacheService extends Service implements CacheSnapshot {
    /**
     * Prefix for the SharedPreferences boolean keys, built as prefix plus cache file name, that
     * mark a cache file as known to be missing so preloadFile skips it.
     */
    private static final String STATE_NOTFOUND = "notfound_";
    public static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Actions that this service sends through LocalBroadcastManager; every one of them carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_FILE_ALREADY_IN_CACHE = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app434497.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev476632.app434497.extra.PATH";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app434497.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app434497.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev476632.app434497.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app434497.extra.OVERWRITE";
    /**
     * Actions that onStartCommand accepts; ACTION_START and ACTION_SET_ITEM are recognised but do
     * nothing.
     */
    public static final String ACTION_START = "com.mivorio.dev476632.app434497.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app434497.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app434497.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev476632.app434497.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev476632.app434497.AudioCache.action.SET_ITEM";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app434497.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev476632.app434497.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app434497.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE";

    /**
     * Static registry shared by all instances and keyed by cache file name; it stays null until
     * the first putCacheMap call, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads that this service is waiting on and that still hold a foreground request;
     * the set is replaced by null whenever it becomes empty, so isPendingDownload treats null as
     * "none".
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file that backs currentCache; while it is empty, setActiveFile merges into the
     * new map instead of saving the old one.
     */
    private String currentFileName = "";
    /**
     * Guards against starting a second load of the same file; it starts as null, is set to "" when
     * the loader receiver is registered, and is reset to "" when the loader reports a result.
     */
    private String loadingFileName;
    /**
     * Same guard for saves, cleared by the saver receiver on SAVED, CANCELLED or ERROR and again
     * in onDestroy.
     */
    private String savingFileName;
    /**
     * File to load once the running save reports back; it is cleared when loadFile is called for
     * it.
     */
    private String pendingFileName = "";
    /**
     * Changes count as pending while lastChangeTime is greater than lastSaveTime, both in
     * milliseconds; both start at 0, so nothing is saved until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts outstanding foreground holds, one for each download start; stopForeground runs only
     * when the count falls back to zero, and the count is clamped so it never goes negative.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional listener that gets each status change after the local broadcast has been sent; null
     * means no one is forwarded.
     */
    private StatusListener externalListener;

    /**
     * Uses the live instance directly when the caller has one. Otherwise it starts the service
     * with ONLY_IF_CHANGED, so onStartCommand makes the same pending-changes check in whichever
     * instance receives the intent.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Size given to every AudioCacheMap that this service creates; what the unit means is up to
     * AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty file name is ignored, and a null map removes the entry for that name. The
     * registry is created lazily on the first valid call.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that has no entry, and before any map has
     * been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes true under the prefix plus the file name; apply() saves in the background, so the
     * flag is readable in memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(STATE_NOTFOUND + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * ArraySet ignores duplicate keys, so repeated DOWNLOADING broadcasts for one key do not add
     * entries.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false when nothing is pending (set is null) or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Built once and then reused, so progress updates change the same builder; the "audio_cache"
     * channel id must match the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call adds one hold; because all downloads post under the same notification id, a later
     * startForeground just replaces the one notification shown.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads start and the count becomes 2; the first one ends and the count is 1
     * with the notification still shown; the second ends, the count is 0, and stopForeground(true)
     * removes the notification.
     */
    private void releaseForegroundRequest() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Given to every map so that deletions made by the map itself show up as a DELETED broadcast
     * or as an ERROR broadcast with a readable message.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This runs as a field initializer before onCreate; the status listener is attached only in
     * onCreate, after localBroadcastManager exists, because the listener needs it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // Setting this timestamp is what makes hasPendingChanges true, so every state change
            // in the active map eventually leads to a save.
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction(BROADCAST_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, state.name())
                    .putExtra(EXTRA_FILE, key));
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Returns a binder that wraps this instance, so bound clients can call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any map gets statusListener, since the listener broadcasts through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; this one is low importance, hidden on
        // the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY instance, so the shared EMPTY object is not
        // used as the active map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the listener here, rather than at construction, ties status broadcasts to this
        // live service.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null field, and onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the save guard, so the first save is
                // not blocked by a leftover name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard in the same way for the loader receiver.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The code assumes a command intent with an action: each branch compares the action string
        // directly.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, the service is running
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no file name is given in the intent, the active file name is used; if both are
            // empty, startSaving drops the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is set, in which case it saves only
            // when there has been a change since the last finished save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadFile ignores null or empty names and any file that is already being loaded.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download key is the source URI from EXTRA_FROM_URI, and the optional autoplay
            // PendingIntent is passed along unchanged.
            startDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // NOT_STICKY means that if the process is killed, the service is not recreated just to
        // redo these commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Shortcut that never overwrites and carries no autoplay intent.
     */
    public final boolean startDownload(String key, boolean autoPlay) {
        return startDownload(key, false, autoPlay, null);
    }

    /**
     * Returns true if the file is already cached, already pending, or a download was handed to the
     * downloader; it returns false for a null or empty key, a missing map, or external storage
     * being unavailable.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // An early return here adds no foreground hold, so the count stays equal to the number of
        // downloads still waiting.
        if (isPendingDownload(key)) {
            return true;
        }

        // The foreground hold is taken before any check, so each later exit that does not start a
        // download must call releaseForegroundRequest.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if (currentCache != null && key != null && key.length() > 0) {
            // Without overwrite, an item the map already knows about whose file still exists on
            // disk is marked READY and reported as already cached instead of being downloaded
            // again.
            if (!overwrite && currentCache.isCacheAvailable(key)) {
                String path = currentCache.getFilePath(key);
                if (new File(path).exists()) {
                    currentCache.setState(key, CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    releaseForegroundRequest();
                    return true;
                }
            }

            // not already in cache, or overwrite needed
            if (StorageUtils.isExternalStorageAvailable()) {
                currentCache.setState(key, CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(currentCache.getCacheDirectory()).mkdirs();
                String path = currentCache.createDownloadPath(key);
                // The generated path is stored on the item first, and only then is the TO_PATH
                // extra read back from the map.
                currentCache.setDownloadPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
                intent.putExtra("com.mivorio.dev476632.app434497.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The active cache file name is stamped on the request so the receiver can tell
                // whether the result belongs to the active map or must go to the updater.
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always asked not to overwrite, whatever overwrite value the
                // caller passed.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev476632.app434497.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(intent);
                // The key is recorded only after the downloader has been started; its foreground
                // hold stays until a DOWNLOADED, CANCELLED or ERROR broadcast, or an updater
                // result, releases it.
                addPendingDownload(key);
                return true;
            }
        }
        // Reached for a null or empty key, a missing map, or missing storage; the hold taken at
        // the start is given back here.
        releaseForegroundRequest();
        return false;
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no detail: EXTRA_FILE is empty and no message or key is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the text in EXTRA_ERROR_MESSAGE and identifies the item by
     * EXTRA_FROM_URI.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILE_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the name, a new empty one is created, registered and made
     * active, and its contents are loaded from disk in the background. The loader's LOADED
     * broadcast then calls this method again and finds the registered map. Merging applies only in
     * the branch where a map already exists, and never when it is the same instance as the active
     * map.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            putCacheMap(filename, currentCache);
            loadFile(filename);
        } else {
            // A map taken from the registry may still have callbacks from an earlier instance or
            // none at all, so both are attached again before it becomes active.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            if (merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // The name is updated in both branches; the LOADED handler uses it to accept or ignore the
        // load result.
        currentFileName = filename;
    }

    /**
     * The name must not be null. Choosing the active file again does nothing. When a named file is
     * active, its map is registered and saved, then the switch happens without merging. When no
     * name is set yet, the switch merges the current map's items into an existing registered map.
     */
    public final void setActiveFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, currentCache);
                    // The save starts before the switch replaces currentCache, so the saver
                    // request refers to the old map under the old name.
                    saveCache(currentFileName); // save the current map before switching
                } else {
                    // if current filename empty, transfer any downloads to new cache map
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to load a cache file with MERGE_AND_DELETE, which the loader receiver uses
     * to absorb that file into the active map. The request is skipped for the active file or a
     * file flagged as missing. It does not set loadingFileName, so the load guard does not apply
     * to preloads.
     */
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(STATE_NOTFOUND + filename, false);
                }
            }
            if (notFound || filename.equals(currentFileName)) {
                return; // skip if we already have this item active, or if we know it doesn't exist
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * The guard is set before the loader starts, so a second request for the same file is dropped
     * until the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
            return; // refuse to load a file we are already loading
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(intent);
        // A load that has started satisfies any waiting request for the same file.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Always saves the active map, under whatever name is passed in.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * The intent carries only the file name, so the map is first put into the shared static
     * registry under that name. ContextCompat starts the saver as a foreground service on API 26
     * and later, and with plain startService before that. Example: a save of "a" while "a" is
     * already saving is dropped.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFileName)) {
            return; // refuse to save a file we are already saving
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * False at startup, since both times are 0, and right after a SAVED broadcast until the next
     * status change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; if that is empty, startSaving drops the request.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast from the helper services reaches a
        // service that is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save guard before saveIfChanged means an earlier save of the current
            // file cannot block this final one.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved changes are saved while the map and its name are still set.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry, so its callbacks are cut to stop it from
            // calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // After this, the public getters return their defaults: an empty item, "", -1 or NONE.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel request to the downloader. The new state and
     * the foreground release come later through its CANCELLED broadcast, not here.
     */
    public final void cancelDownload(String key) {
        if (currentCache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheState state = currentCache.getState(key);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true when the request was accepted, not when the deletion worked. The result arrives
     * later as a DELETED or ERROR broadcast from the delete task. If the file is already gone from
     * disk, the item is just reset with no broadcast. It returns false for a null or empty key, no
     * storage, or an item the active map does not have.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && StorageUtils.isExternalStorageAvailable()
                && currentCache.isCacheAvailable(key)) {
            final String filename = currentCache.getFilePath(key);
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                // Clearing the keep flag and moving to READY shows the item as
                                // known but no longer stored on disk.
                                currentCache.setKeepOnDisk(key, false);
                                currentCache.setState(key, CacheState.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    currentCache.setKeepOnDisk(key, false);
                    currentCache.setState(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The pass-through methods below read or change the active map; once onDestroy has cleared it,
     * reads return defaults and writes are ignored.
     */
    public final boolean hasCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.hasCacheItem(key);
        }
        return false;
    }

    public final boolean isCacheAvailable(String key) {
        if (currentCache != null) {
            return currentCache.isCacheAvailable(key);
        }
        return false;
    }

    public final void setProgress(String filename, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(filename, progress);
        }
    }

    public final void setProgressWithState(String filename, int progress, CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressWithState(filename, progress, state);
        }
    }

    public final void setState(String filename, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(filename, state);
        }
    }

    public final void setKeepOnDisk(String filename, boolean keep) {
        if (currentCache != null) {
            currentCache.setKeepOnDisk(filename, keep);
        }
    }

    public final CacheItem getCacheItem(String filename) {
        if (currentCache != null) {
            return currentCache.getCacheItem(filename);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String filename) {
        if (currentCache != null) {
            return currentCache.getFilePath(filename);
        }
        return "";
    }

    public final String getCacheKey(String filename) {
        if (currentCache != null) {
            return currentCache.getCacheKey(filename);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Here -1 means there is no active map to read progress from.
     */
    @Override
    public final int getProgress(String filename) {
        if (currentCache != null) {
            return currentCache.getProgress(filename);
        }
        return -1;
    }

    @Override
    public final CacheState getState(String filename) {
        if (currentCache != null) {
            return currentCache.getState(filename);
        }
        return CacheState.NONE;
    }

    /**
     * Handles the downloader's five broadcasts. Each one acts on the active map only if the
     * request was stamped with the active file name or the active map already has the key.
     * isCurrent is worked out once for each broadcast from that stamp.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFileName));

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    // DOWNLOADING also adds the key to the pending set, so a download first seen
                    // here is tracked for its later release.
                    if (isCurrent || currentCache.hasCacheItem(fileUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(fileUri, CacheState.DOWNLOADING);
                        addPendingDownload(fileUri);
                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction(BROADCAST_DOWNLOADING)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_FROM_URI, fileUri)
                                .putExtra(EXTRA_TO_PATH, path));
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasCacheItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is kept on disk and marked DOWNLOADED; this state
                        // change also timestamps a pending change, which leads to a save.
                        currentCache.setKeepOnDisk(uri, true);
                        currentCache.setState(uri, CacheState.DOWNLOADED);
                        // The autoplay intent is fired only when the request asked for it; a
                        // PendingIntent that has been cancelled is silently skipped.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before the key is removed, because the removal would make
                        // isPendingDownload false.
                        boolean releaseForeground = isCurrent || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (releaseForeground) {
                            // Same release as releaseForegroundRequest, but when the last hold
                            // ends it also starts a save of any changes before the notification is
                            // removed.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was stamped for another cache file, the updater is asked
                    // to record it in that file. This can run even when the active map also had
                    // the key and updated it above.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0) {
                            if (path != null && path.length() > 0) {
                                Intent updaterIntent = new Intent("com.mivorio.dev476632.app434497.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // The copied extras include the downloader's autoplay flag and
                                    // PendingIntent, which the updater receiver reads back later.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUDIO_CACHE_FILENAME", filename);
                                updaterIntent.putExtra(EXTRA_KEY, uri);
                                updaterIntent.putExtra(EXTRA_PATH, path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrent || currentCache.hasCacheItem(fileUri)) {
                        // Byte counts are cast to int for the notification progress bar, with
                        // total as the maximum and progress as the current value.
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the file name for the notification text, e.g.
                        // "/data/cache/song.mp3" becomes "song.mp3"; it tries a backslash if there
                        // is no slash, leaves a name with no separator unchanged, and turns null
                        // into "".
                        if (path == null) {
                            path = "";
                        } else {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                path = path.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrent || currentCache.hasCacheItem(fileUri)) {
                        // A cancel always sets the state, but releases the pending key and the
                        // foreground hold only for the active file or a key that is still pending.
                        currentCache.setState(fileUri, CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {

                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrent || currentCache.hasCacheItem(fileUri)) {
                        currentCache.setState(fileUri, CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            // A downloader message is put in EXTRA_FILE here, not in
                            // EXTRA_ERROR_MESSAGE; without one, broadcastError sends an empty
                            // EXTRA_FILE.
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction(BROADCAST_ERROR)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(EXTRA_FILE, message));
                        } else {
                            broadcastError();
                        }

                        // Same release rule as for a cancel: a key that is not pending and not
                        // current keeps the foreground count unchanged.
                        if (isCurrent || isPendingDownload(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on saver broadcasts for the file named in savingFileName; results for any other
     * name are ignored. Each outcome clears the guard and starts the load that was waiting, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Marking the save time here makes hasPendingChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction(BROADCAST_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, filename));
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE (a preload), a cache file other than the
     * active one is absorbed into the active name and removed. Without it, a load finishes only if
     * its file is still the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean loaded = false;
                        // Example: the active file is "main" and "old" is preloaded. The
                        // registered "old" map takes in main's items, becomes the active map and
                        // is registered under "main". The file "old" is then deleted, flagged as
                        // missing and removed from the registry.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    putCacheMap(currentFileName, currentCache);
                                }
                                // getFileStreamPath points to the app's private files directory,
                                // where the loaded cache file is deleted after the merge; the
                                // delete result is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // the loaded cache file has been merged, delete it
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // The missing flag stops preloadFile from asking for this file
                                // again now that it has been merged away.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // The merged map has not been saved yet, so a change is marked to make
                            // the next save include it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer active is ignored here.
                        if (filename.equals(currentFileName)) {
                            // Makes the registered map active and merges in any items gathered
                            // while the load was running.
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // A cancel clears the guard only when it matches the load that is running.
            if ("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // when preloading, remember the missing file so it is not requested again
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file found while preloading is flagged silently; a direct load of a
                // missing file instead reports a generic error and clears the guard.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Preload errors are ignored; only the matching direct load reports an error and
                // frees the guard.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater results for downloads that belonged to a cache file other than the
     * active one. Example: a download starts under "a", then "b" becomes active without the key.
     * DOWNLOADED skips the active-map branch, so the key stays pending until the updater's SAVED
     * releases it here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is fired here as well, because the downloader broadcast went to the
                    // updater instead of the active map.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The downloaded broadcast is sent in both branches; only a pending key also
                    // gives back its foreground hold and may start the final save.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancel or error from the updater only releases tracking for a pending key
                    // and sends no broadcast of its own.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Same release as for a cancel: the key is dropped and, if it was the last
                    // hold, the changes are saved and the foreground notification is removed.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
