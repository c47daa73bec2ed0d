/*
 * Single callback that receives the TrackInfo read for a track.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * Gets a track's info on the main thread once it has been read.
 */
public interface DetailsListener {
    void onTrackInfo(TrackInfo trackInfo);
}
