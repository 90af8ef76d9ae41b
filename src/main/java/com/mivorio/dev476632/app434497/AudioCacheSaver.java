/*
 * Stores a registered cache map as JSON in the app's private files from an IntentService, then
 * sends a local broadcast whose action ends in SAVED or ERROR and carries the filename. Each start
 * first puts the service in the foreground, and onDestroy leaves that state once the queue is
 * done. AudioCacheUpdater reuses writeCacheFile and startInForeground, and
 * AudioCacheLoader.readCacheFile reads the format written here.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered under a cache file name (AudioCacheService.getCacheMap) to that file
 * on a worker thread and reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app434497.AudioCacheSaver.broadcast.";
    /** Own notification id, so that stopping this service leaves the download notification. */
    static final int NOTIFICATION_ID = 5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, on the main thread, before super queues the intent, so the
        // service enters the foreground even while earlier intents are still being handled.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A service started with startForegroundService must enter the foreground at once; the
     * notification uses the cache service's "audio_cache" channel.
     */
    static void startInForeground(android.app.Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes a temporary file first and renames it, so a failed write leaves the old file.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The ".tmp" file lies in the same directory as the target, so the rename stays within one
        // directory.
        File temp = new File(file.getPath() + ".tmp");
        // The JSON is built before any file is opened, so a JSONException leaves both files
        // untouched.
        String text = map.toJson().toString();
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
        // If the rename fails, the temporary file is removed and an IOException goes to the
        // caller, which then broadcasts ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
