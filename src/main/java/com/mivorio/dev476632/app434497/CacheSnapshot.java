/*
 * Exposes only reads of the cache: the saved position and the CacheState of the file under a uri
 * key.
 */
package com.mivorio.dev476632.app434497;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

/**
 * Read access to the state of cached files, by uri, as the episode list shows it.
 */
public interface CacheSnapshot {

    /**
     * Play position saved for resuming, in milliseconds, or -1 when none.
     */
    int getProgress(String key);

    CacheState getState(String key);
}
