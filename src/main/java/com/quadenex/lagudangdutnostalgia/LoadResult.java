/*
 * Immutable holder of one path string, which AudioService.play hands to MediaPlayer as its data
 * source.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * What TrackLoader found to play for an AudioItem: a cached file, a playlist's first entry, or
 * the item's own URL.
 */
public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
