/*
 * Runs downloads on the IntentService worker thread. Each start intent names a source URI and a
 * target path, and progress is reported through local broadcasts (DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR, CANCELLED) that carry the start intent's extras. onHandleIntent stores the
 * URI and timestamp in shared fields and calls downloadFile, which resolves the target file, holds
 * a Wi-Fi lock, and streams the body through HttpFetcher while DownloadProgressListener broadcasts
 * progress. Cancel intents are acted on in onStartCommand on the main thread, which sets the
 * service and listener flags; the queued cancel intent is then skipped by the worker.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by onStartCommand or onDestroy on the main thread and read by the worker after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp identify the download onHandleIntent last started, so onStartCommand
     * can match a cancel request against it; a timestamp of 0 means none was supplied.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Extras from the source intent are copied first, so the FROM_URI put afterwards overrides any
     * value carried over.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            if (sourceIntent.getExtras() != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same pattern as broadcastCancelled plus ERROR_MESSAGE, which is null when the exception had
     * no message.
     */
    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running listener as well, so its next onProgress sends nothing and returns
        // true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation already took effect in onStartCommand; the queued cancel intent only has to
        // be skipped here.
        if ("com.mivorio.dev476632.app434497.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app434497.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app434497.extra.OVERWRITE", true);

        // Without both extras no download is tried and an ERROR broadcast with the
        // invalid-parameters message is sent instead.
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // Null means downloadFile already broadcast an ERROR. A file is also returned
            // unchanged when overwrite is false and it exists, so DOWNLOADED is sent for that path
            // too.
            if (file != null) {


                final String fromUri = this.fromUri;
                final String toFilename = file.getAbsolutePath();
                Intent in = new Intent();
                in.setAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    in.putExtras(intent.getExtras());
                }
                in.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", fromUri);
                in.putExtra("com.mivorio.dev476632.app434497.extra.TO_PATH", toFilename);
                broadcastManager.sendBroadcast(in);
            }
        } else {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app434497.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TIMESTAMP", 0L);
                // Matches if either timestamp is 0 or the cancel is not older than the current
                // download; for a download stamped 150, a cancel stamped 100 is ignored, while 150
                // or 200 matches.
                boolean matchTimestamp = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;

                // A cancel with no FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty and equal the stored one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaced for each download in downloadFile and kept in a field so onStartCommand and
     * onDestroy can flag the running download.
     */
    DownloadProgressListener progressListener;

    /**
     * Callback handed to HttpFetcher.download; it sizes the buffer from the total length and turns
     * each progress report into a PROGRESS broadcast unless cancelled.
     */
    final class DownloadProgressListener implements HttpFetcher.DownloadCallback {

        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Takes 5% of totalBytes with a floor of 2097152; 104857600 bytes gives 5242880, while
            // 10485760 gives 524288, so the floor wins. Before setTotalBytes runs totalBytes is 0,
            // which also yields the floor.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent in = new Intent();
                in.setAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    in.putExtras(sourceIntent.getExtras());
                }
                in.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", fromUri);
                in.putExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", progressBytes);
                in.putExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(in);
            }
            // Returns true once cancellation was requested, reporting it back to the caller.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds getBufferSize and the TOTAL_BYTES extra of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the target file after a download, or unchanged when overwrite is false and it
     * exists; returns null after an IOException, which is broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a filename guessed from the URI; if none is found the
        // IllegalArgumentException is not caught here.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        // With overwrite false an existing file is returned with no broadcast and no network
        // access.
        if (overwrite || !file.exists()) {

            // keep the Wi-Fi radio awake while downloading
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it however the
                    // download ends.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }

                String toFilename = file.getAbsolutePath();
                Intent in = new Intent();
                in.setAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADING");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    in.putExtras(sourceIntent.getExtras());
                }
                in.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", fromUri);
                in.putExtra("com.mivorio.dev476632.app434497.extra.TO_PATH", toFilename);
                // DOWNLOADING is sent before the connection is opened, so a later ERROR can still
                // follow it.
                broadcastManager.sendBroadcast(in);

                // Stored in the field before connecting, so a cancel that arrives during
                // connection setup still reaches this listener.
                progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));

                final HttpFetcher.DownloadCallback downloadListener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException(("spec cannot be null"));
                }

                HttpURLConnection urlConnection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // A null connection skips the transfer, and the file is still returned below.
                if (urlConnection != null) {
                    if(unacceptableMimeTypes != null && HttpFetcher.isUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
                        // Thrown as an IOException so an unacceptable type takes the same ERROR
                        // path as network failures.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }

                    HttpFetcher.download(urlConnection, file, downloadListener);
                }

            } catch (IOException e) {
                e.printStackTrace();

                broadcastError(fromUri, e.getMessage(), sourceIntent);
                return null;
            } finally {
                // Released only while held, since acquiring may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }
}
