/*
 * Marks a download as finished in a cache file that may not be loaded yet. onHandleIntent takes
 * the map registered under the file name, or reads it from disk, or starts an empty one, and
 * registers it. It then marks the key as downloaded at the given path and writes the file with
 * AudioCacheSaver.writeCacheFile. Like AudioCacheSaver, it enters the foreground on every start
 * and leaves it in onDestroy.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED with the
 * file name, key and path), saves that file and reports SAVED or ERROR with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app434497.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev476632.app434497.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev476632.app434497.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        // An empty file name or key reports ERROR. The path may be null, which setDownloadPath
        // stores as "".
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // A registered map is updated in place; otherwise the file is read, or a new map
                // made when there is none yet.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.readCacheFile(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    AudioCacheService.putCacheMap(filename, map);
                }
                // Each of the three setters takes the lock and trims on its own; setState comes
                // last and also tells the map's status listener, if one is set, that the item is
                // DOWNLOADED.
                map.setDownloadPath(key, path);
                map.setKeepOnDisk(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                // The file is written even when the map was already registered, so after SAVED the
                // file and the map in memory agree.
                AudioCacheSaver.writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers see the file name, key and path this
        // reply belongs to.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
