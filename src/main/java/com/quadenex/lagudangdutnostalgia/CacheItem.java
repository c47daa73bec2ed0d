/*
 * Holds one cache entry's file name, size, completion flag and download state. Every new item,
 * including the one from empty(), has an empty filename, size zero, completed false and READY.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * One entry of an AudioCacheMap: the file that caches one URI and the state of its download.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public int size;
    public boolean completed;
    public CacheState status = CacheState.READY;

    /**
     * The item reported for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
