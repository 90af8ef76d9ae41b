/*
 * Wraps HttpURLConnection for fetching. openConnection follows up to five redirects itself and
 * returns a connection with a 2xx status, and isUnacceptableContentType inspects that connection's
 * media type. download then streams the body to a file, reporting progress through
 * DownloadCallback, and disconnects the connection in every case.
 */
package com.mivorio.dev476632.app434497;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP requests: opens a connection, tells unwanted content types, and downloads a body
 * into a file with progress reports.
 */
public final class HttpFetcher {

    /**
     * Callback of download: setTotalBytes is called first, then onProgress each time at least
     * getBufferSize more bytes have arrived. It gets one more onProgress at the end unless it
     * already asked to stop.
     */
    public interface DownloadCallback {

        /**
         * Number of bytes between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpFetcher() {
    }

    /**
     * Connects and checks the response: a 404 or 410 throws FileNotFoundException, any other
     * status outside 2xx an IOException. Redirects between http and https are followed.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        String location = url;
        // Redirects are followed here rather than left to HttpURLConnection, which does not follow
        // a change between http and https; after five hops the loop gives up.
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null && userAgent.length() > 0) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) {
                    throw new IOException("Redirect without location: " + location);
                }
                // A relative Location is resolved against the current URL, so a Location of
                // /feed.xml keeps the current scheme and host.
                location = new URL(new URL(location), next).toString();
                continue;
            }
            // 404 and 410 throw FileNotFoundException, a subclass of IOException, so a catch of
            // IOException still covers them.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                connection.disconnect();
                throw new FileNotFoundException(location);
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + location);
            }
            return connection;
        }
        throw new IOException("Too many redirects: " + url);
    }

    /**
     * True when the media type of the response (without parameters) is one of the given ones.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int index = contentType.indexOf(';');
        // Parameters and case are ignored, so "Text/HTML; charset=utf-8" compares as "text/html";
        // null entries in the collection are skipped.
        String mimeType = (index >= 0 ? contentType.substring(0, index) : contentType).trim().toLowerCase(Locale.US);
        for (String type : unacceptableMimeTypes) {
            if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body into the file. When the callback stops the download, the partial file is
     * deleted.
     */
    public static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            // A missing length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long total = 0;
            // nextReport is the byte count at which the next report is due, and after each report
            // it moves getBufferSize past the current total. With a size of 65536 and full
            // 8192-byte reads, reports fall at 65536, 131072 and so on.
            long nextReport = callback.getBufferSize();
            boolean stopped = false;
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        if (total >= nextReport) {
                            nextReport = total + callback.getBufferSize();
                            // A true return ends the loop; the output is closed by the finally and
                            // the file is deleted below.
                            if (callback.onProgress(total)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // a partial file is no download
                file.delete();
                // The error is rethrown after the delete, and the outer finally still disconnects.
                throw e;
            } finally {
                in.close();
            }
            // The final report gives the exact total even when it fell between thresholds. The
            // callback may still stop here, which also deletes the file.
            if (!stopped) {
                stopped = callback.onProgress(total);
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            // Runs on success, stop and error alike, so download never leaves the connection open.
            connection.disconnect();
        }
    }
}
