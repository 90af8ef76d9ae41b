/*
 * Holds one cache record: a CacheState, the file path, a saved play position and whether the file
 * stays on disk. Each state carries a string resource, so the UI can show it as a label.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;

/**
 * State of one cached (downloaded) audio file, kept by AudioCacheMap under the file's uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        ERROR(R.string.status_error),
        CANCELLED(R.string.status_cancelled);

        /**
         * String resource id, resolved only when getLabel is called, against the Context passed
         * in.
         */
        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /** Path of the cached file; empty while none was chosen. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Play position saved for resuming, in milliseconds, or -1 when none. */
    public int progress = -1;
    /** True once the file was downloaded completely and is to stay on disk. */
    public boolean keepOnDisk;

    /**
     * Returns a new instance on each call, so a caller may change it without affecting any other
     * record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
