/*
 * One callback that receives the entry's key and its new state.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * Told of every change of an item's CacheState in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
