/*
 * Immutable record of three metadata strings set once in the constructor; nothing is checked, so
 * any of them may be null.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * What MediaMetadataRetriever tells of a track. A field is null when the track does not say.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
