/*
 * Connects the generic AudioPlayer screen to one playlist source,
 * Audioplayer_1581133120_66c7785f6a_PlaylistManager. It builds the expand intent itself from the
 * manager's public constants. The prefix comes from the manager's getActionPrefix, and the current
 * playlist goes through static manager methods. The callback factories return new
 * Audioplayer_1581133120_66c7785f6a$16 to $19 objects built with this screen.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Intent;

/**
 * A player screen whose playlist is managed by Audioplayer_1581133120_66c7785f6a_PlaylistManager.
 */
public class Audioplayer_1581133120_66c7785f6a extends AudioPlayer {
    public Audioplayer_1581133120_66c7785f6a() {
        super(R.string.audioplayer_1581133120_66c7785f6a_title);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1581133120_66c7785f6a_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Intent createExpandIntent(String fileName) {
        // The intent is explicit, aimed at the manager class with the expand action and a null
        // data URI. It carries the file name and this screen's four array resource ids as extras.
        // It also sets EXTRA_SAVE_AFTER_EXPANDING to true, which the screens using the manager's
        // createExpandIntent helper do not set here.
        return new Intent(Audioplayer_1581133120_66c7785f6a_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1581133120_66c7785f6a_PlaylistManager.class)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1581133120_66c7785f6a_files)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1581133120_66c7785f6a_titles)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1581133120_66c7785f6a_descriptions)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1581133120_66c7785f6a_track_types)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    protected String getActionPrefix() {
        // Unlike Audioplayer_1581133119_aeece39ea5, this screen gets its prefix from
        // getActionPrefix.
        return Audioplayer_1581133120_66c7785f6a_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1581133120_66c7785f6a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581133120_66c7785f6a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.Callback createTrackLoadCallback(AudioItem item) {
        // The callback holds this screen and the item, so each load request gets its own object.
        return new Audioplayer_1581133120_66c7785f6a$16(this, item);
    }

    @Override
    protected DetailsListener createDetailsListener(AudioItem item) {
        return new Audioplayer_1581133120_66c7785f6a$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1581133120_66c7785f6a$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureRunnable() {
        return new Audioplayer_1581133120_66c7785f6a$19(this);
    }
}
