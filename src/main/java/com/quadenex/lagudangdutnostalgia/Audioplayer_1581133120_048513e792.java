/*
 * Connects the generic AudioPlayer screen to one playlist source. Load, expand, prefix and
 * current-playlist calls forward to static methods of
 * Audioplayer_1581133120_048513e792_PlaylistManager. The callbacks come from the shared
 * AudioPlayerLoadListener, AudioPlayerTrackInfoListener, AudioPlayerNoTrackInfoRunnable and
 * AudioPlayerToastRunnable types, each given this screen.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Intent;

/**
 * A player screen whose playlist is managed by Audioplayer_1581133120_048513e792_PlaylistManager.
 */
public class Audioplayer_1581133120_048513e792 extends AudioPlayer {
    public Audioplayer_1581133120_048513e792() {
        super(R.string.audioplayer_1581133120_048513e792_title);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1581133120_048513e792_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Intent createExpandIntent(String fileName) {
        // The files, titles, descriptions and track-types array resources are passed to the
        // manager's helper in that order.
        return Audioplayer_1581133120_048513e792_PlaylistManager.createExpandIntent(this, fileName, R.array.audioplayer_1581133120_048513e792_files, R.array.audioplayer_1581133120_048513e792_titles,
                R.array.audioplayer_1581133120_048513e792_descriptions, R.array.audioplayer_1581133120_048513e792_track_types);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1581133120_048513e792_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // The playlist is held behind static manager methods, so it is not bound to this screen
        // instance.
        return Audioplayer_1581133120_048513e792_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581133120_048513e792_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Callback createTrackLoadCallback(AudioItem item) {
        // Each factory returns a new object holding this screen and, where one is given, the item.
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
