/*
 * Runs a bound Android service that owns one MediaPlayer, which is created on the first play and
 * released in onDestroy. play resets the player, records the item and source, and starts preparing
 * asynchronously. onPrepared then sets the prepared flag and starts playback, and onError clears
 * the flag so togglePause and isPlaying leave the player alone. A static volatile playlist field
 * is overwritten by onPlaylistLoaded and onPlaylistExpanded, and getNowPlaying reads it once per
 * call to build the now-playing text. Until play has been called and preparation has finished, the
 * controls do nothing.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer. The players start it, so playback goes on while
 * they are closed, and bind to it to control it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * The playlist last loaded or expanded by a PlaylistManager.
     */
    private static volatile Playlist playlist;

    /**
     * Created on the first play and reused for every later track; it is null again only after
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private AudioItem item;
    private String source;
    /**
     * True only between onPrepared and the next play or error, so togglePause and isPlaying never
     * call into a player that is not ready.
     */
    private boolean prepared;

    /**
     * Both hooks overwrite the same field, so whichever playlist was loaded or expanded last wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this instance, and clients call getService on it to
        // reach play and the controls directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Releasing frees the native player, and nulling the field makes any later play build
            // a fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Starts playing the item from what TrackLoader resolved. Returns false when the source
     * cannot be opened.
     */
    public boolean play(AudioItem item, LoadResult result) {
        // The stream type and listeners are set only when the player is created, not on every
        // play.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        // reset returns the player to idle, so setDataSource is allowed even while an earlier
        // track plays or prepares; prepared is cleared before the new item is stored.
        mediaPlayer.reset();
        prepared = false;
        this.item = item;
        source = result.path;
        try {
            mediaPlayer.setDataSource(source);
            // prepareAsync returns at once and playback only begins in onPrepared, so true means
            // preparation started, not that audio is playing.
            mediaPlayer.prepareAsync();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + source, e);
            // Clearing item and source on failure makes getItem, getSource and getNowPlaying
            // report nothing rather than a track that never played.
            this.item = null;
            source = null;
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        player.start();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        prepared = false;
        // Returning false tells MediaPlayer the error was not handled; no completion listener is
        // set here, so the only change is the cleared flag.
        return false;
    }

    public void togglePause() {
        if (prepared) {
            // The player's own state picks the direction: a playing track is paused, and a paused
            // one resumes.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public AudioItem getItem() {
        return item;
    }

    public String getSource() {
        return source;
    }

    /**
     * The track's title, and the title of the playlist last loaded when there is one.
     */
    public String getNowPlaying() {
        // The volatile field is read once, so the null check and the title use the same playlist.
        // Example: item title "A" and playlist title "B" give "A - B", an empty playlist title
        // gives "A", and no item gives "".
        Playlist current = playlist;
        if (item == null) {
            return "";
        }
        return current != null && current.title.length() > 0 ? item.title + " - " + current.title : item.title;
    }
}
