/*
 * Static helpers turn milliseconds, seconds and byte counts into display text and progress values.
 * Times use Locale.US so the digits stay ASCII, while byte sizes follow the context's locale
 * through Formatter.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of play positions, durations and download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 125000 gives "2:05".
     */
    public static String formatTime(int millis) {
        // Integer division drops the milliseconds: 125999 still gives "2:05".
        return formatSeconds(millis / 1000);
    }

    /**
     * A length in seconds as "m:ss", or "h:mm:ss" from one hour on; 3725 gives "1:02:05".
     */
    public static String formatSeconds(int seconds) {
        // Negative input prints as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For 3725: hours 3725 / 3600 = 1, minutes 62 % 60 = 2, secs 5.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Byte counts in kilobytes, so that a progress bar's int max and progress hold files above
     * 2 GB.
     */
    public static int toProgressValue(long bytes) {
        // 3 GB, 3221225472 bytes, gives 3145728, well inside int range.
        return (int) (bytes / 1024);
    }

    /**
     * Fills a format with one placeholder with the byte count as a short size ("1.2 MB").
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Fills a format with two placeholders with the received and the total byte counts.
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }
}
