/*
 * Connects the generic AudioPlayer screen to one playlist source. Each override either forwards to
 * a static method of Audioplayer_1581133119_227a0b0add_PlaylistManager or builds a callback object
 * for this screen. Apart from those, the class only supplies the title string resource passed to
 * the superclass constructor.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Intent;

/**
 * A player screen whose playlist is managed by Audioplayer_1581133119_227a0b0add_PlaylistManager.
 */
public class Audioplayer_1581133119_227a0b0add extends AudioPlayer {
    public Audioplayer_1581133119_227a0b0add() {
        super(R.string.audioplayer_1581133119_227a0b0add_title);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1581133119_227a0b0add_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Intent createExpandIntent(String fileName) {
        // Passes this screen's four string-array resources for files, titles, descriptions and
        // track types, in the order the manager's createExpandIntent takes them.
        return Audioplayer_1581133119_227a0b0add_PlaylistManager.createExpandIntent(this, fileName, R.array.audioplayer_1581133119_227a0b0add_files, R.array.audioplayer_1581133119_227a0b0add_titles,
                R.array.audioplayer_1581133119_227a0b0add_descriptions, R.array.audioplayer_1581133119_227a0b0add_track_types);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1581133119_227a0b0add_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The current playlist is read and written through static manager methods, so it is not
        // tied to any one instance of this screen.
        return Audioplayer_1581133119_227a0b0add_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581133119_227a0b0add_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Callback createTrackLoadCallback(AudioItem item) {
        // Each factory returns a new object that holds this screen and, where one is given, the
        // item it was made for.
        return new AudioPlayerLoadListener(this, item);
    }

    @Override
    protected DetailsListener createDetailsListener(AudioItem item) {
        return new AudioPlayerTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new AudioPlayerNoTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureRunnable() {
        return new AudioPlayerToastRunnable(this);
    }
}
