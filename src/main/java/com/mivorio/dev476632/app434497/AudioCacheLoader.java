/*
 * Loads a saved cache map in an IntentService and announces the outcome with a local broadcast
 * whose action is BROADCAST_PREFIX plus the result word. Intents are handled one at a time on the
 * service's worker thread. AudioCacheUpdater also calls readCacheFile directly, outside this
 * service.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a cache file of AudioCacheService on a worker thread, registers the map under the file's
 * name (AudioCacheService.putCacheMap) and reports LOADED, FILE_NOT_FOUND or ERROR. The request's
 * MERGE_AND_DELETE flag is echoed in the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app434497.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing name gives ERROR rather than FILE_NOT_FOUND, so a receiver can tell a bad
        // request from an absent file.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // putCacheMap runs only after the whole file was read and parsed; a read or parse
                // failure skips it.
                AudioCacheService.putCacheMap(filename, readCacheFile(this, filename));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and the merge flag are sent back unchanged, even a null filename, so a
        // receiver can match the reply to its request.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the map saved by AudioCacheSaver.writeCacheFile in the app's files.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        StringBuilder text = new StringBuilder();
        InputStream in = new FileInputStream(file);
        try {
            // The text is decoded as UTF-8, matching AudioCacheSaver.writeCacheFile, and closing
            // the underlying stream in finally also ends the reader.
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The capacity saved in the file is ignored: the map gets the current default size,
        // fromJson trims any surplus items, and no delete callback is attached.
        return AudioCacheMap.fromJson(new JSONObject(text.toString()), AudioCacheService.getDefaultCacheSize(), null);
    }
}
