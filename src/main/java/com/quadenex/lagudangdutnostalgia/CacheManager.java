/*
 * Declares cache operations keyed by source URI: enqueue, cancel, delete, look up and resolve to a
 * local path. switchCache is the exception and takes a filename instead.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.PendingIntent;

/**
 * What the players and TrackLoader call on the bound AudioCacheService.
 */
public interface CacheManager {
    void switchCache(String filename);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);
}
