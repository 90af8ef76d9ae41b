/*
 * Callback that receives an item's key and its new CacheState on each change.
 */
package com.mivorio.dev476632.app434497;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheState state);
}
