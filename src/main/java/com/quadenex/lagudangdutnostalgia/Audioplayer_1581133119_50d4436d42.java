/*
 * Connects the generic AudioPlayer screen to one playlist source. The load, expand, prefix and
 * current-playlist hooks forward to static methods of
 * Audioplayer_1581133119_50d4436d42_PlaylistManager. The four callback factories return new
 * instances of Audioplayer_1581133119_50d4436d42$16 to $19, each built with this screen.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Intent;

/**
 * A player screen whose playlist is managed by Audioplayer_1581133119_50d4436d42_PlaylistManager.
 */
public class Audioplayer_1581133119_50d4436d42 extends AudioPlayer {
    public Audioplayer_1581133119_50d4436d42() {
        super(R.string.audioplayer_1581133119_50d4436d42_title);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1581133119_50d4436d42_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Intent createExpandIntent(String fileName) {
        // The manager's createExpandIntent receives the files, titles, descriptions and
        // track-types array resources for this screen, in that order.
        return Audioplayer_1581133119_50d4436d42_PlaylistManager.createExpandIntent(this, fileName, R.array.audioplayer_1581133119_50d4436d42_files, R.array.audioplayer_1581133119_50d4436d42_titles,
                R.array.audioplayer_1581133119_50d4436d42_descriptions, R.array.audioplayer_1581133119_50d4436d42_track_types);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1581133119_50d4436d42_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The playlist is kept behind static manager methods, so a new instance of this screen
        // sees what an earlier one stored.
        return Audioplayer_1581133119_50d4436d42_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581133119_50d4436d42_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Callback createTrackLoadCallback(AudioItem item) {
        // A new callback is built per request, holding this screen and the item passed in.
        return new Audioplayer_1581133119_50d4436d42$16(this, item);
    }

    @Override
    protected DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1581133119_50d4436d42$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581133119_50d4436d42$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureRunnable() {
        return new Audioplayer_1581133119_50d4436d42$19(this);
    }
}
