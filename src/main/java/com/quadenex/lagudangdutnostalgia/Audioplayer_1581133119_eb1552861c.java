/*
 * Connects the generic AudioPlayer screen to one playlist source. Load, expand, prefix and
 * current-playlist calls forward to static methods of
 * Audioplayer_1581133119_eb1552861c_PlaylistManager. The four factories return new
 * Audioplayer_1581133119_eb1552861c$16 to $19 instances, each built with this screen.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Intent;

/**
 * A player screen whose playlist is managed by Audioplayer_1581133119_eb1552861c_PlaylistManager.
 */
public class Audioplayer_1581133119_eb1552861c extends AudioPlayer {
    public Audioplayer_1581133119_eb1552861c() {
        super(R.string.audioplayer_1581133119_eb1552861c_title);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1581133119_eb1552861c_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Intent createExpandIntent(String fileName) {
        // The four string-array resource ids for files, titles, descriptions and track types go to
        // the manager's helper in that order.
        return Audioplayer_1581133119_eb1552861c_PlaylistManager.createExpandIntent(this, fileName, R.array.audioplayer_1581133119_eb1552861c_files, R.array.audioplayer_1581133119_eb1552861c_titles,
                R.array.audioplayer_1581133119_eb1552861c_descriptions, R.array.audioplayer_1581133119_eb1552861c_track_types);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1581133119_eb1552861c_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Because these are static manager calls, the current playlist is shared by every instance
        // of this screen.
        return Audioplayer_1581133119_eb1552861c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581133119_eb1552861c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Callback createTrackLoadCallback(AudioItem item) {
        // Each request gets a fresh callback holding this screen and the item it was made for.
        return new Audioplayer_1581133119_eb1552861c$16(this, item);
    }

    @Override
    protected DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1581133119_eb1552861c$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581133119_eb1552861c$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureRunnable() {
        return new Audioplayer_1581133119_eb1552861c$19(this);
    }
}
