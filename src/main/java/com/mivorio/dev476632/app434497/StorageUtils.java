/*
 * Both checks read Environment.getExternalStorageState on every call, so they reflect the current
 * mount. Reading accepts a read-only mount, while downloading needs a writable one.
 */
package com.mivorio.dev476632.app434497;

import android.os.Environment;

/**
 * State of the external storage that holds the downloaded episodes.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when downloaded files can be read.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when files can be downloaded into the storage, which needs it writable.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
