/*
 * Builds the list UI, starts and binds AudioService and AudioCacheService, and asks the player's
 * loader for its saved playlist. Playlist replies, cache events and both bindings arrive on the
 * main thread and drive showPlaylist, the download button and playback. A track is resolved by
 * TrackLoader and handed to AudioService, and is parked in pendingItem until the binding exists.
 * Track info is read on a worker thread behind progress dialog 3 and shown in dialog 2, whose
 * fields survive recreation through the saved state.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.HashMap;

/**
 * What the eight player screens share: the playlist, loaded through the player's own
 * PlaylistManager; playback through AudioService; track info; and downloads through
 * AudioCacheService. Each player names its manager, its resources and its listener classes.
 */
public abstract class AudioPlayer extends Activity {
    /**
     * Prefix of AudioCacheService's actions and of the broadcasts that cacheReceiver listens for.
     */
    private static final String CACHE = "com.quadenex.lagudangdutnostalgia.AudioCache.";
    /**
     * Carries a track's path in the autoplay intent built by download.
     */
    private static final String EXTRA_PLAY_PATH = "com.quadenex.lagudangdutnostalgia.extra.PLAY_PATH";
    /**
     * Saved-state key of the six info fields, in the order title, artist, album, genre, comment,
     * path; onCreate reads them back by index.
     */
    private static final String STATE_TRACK_INFO = "trackInfo";

    /** Filled by the details listener and the no-info runnable for the details dialog (2). */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    /** The message of the last track that could not be loaded. */
    String trackErrorMessage;

    /**
     * Used as the window title, the first list heading, and the stub playlist's title and album.
     */
    private final int titleRes;
    /**
     * Built by updateTrackDetails and read only when dialog 2 is created.
     */
    private String trackDetails = "";
    /**
     * The running info thread. A finished thread delivers its result only while it is still this
     * field, so setting the field to null or to a newer thread drops the old result.
     */
    private Thread trackInfoThread;
    /**
     * Null until a playlist has been shown, which lets an ERROR broadcast replace the status text
     * only before that point.
     */
    private Playlist playlist;
    private int currentIndex = -1;
    private ArrayAdapter<AudioItem> tracks;
    private TextView statusView;
    private Button downloadButton;
    /**
     * Null before the binding connects and after it disconnects; onTrackLoaded parks results in
     * the meantime.
     */
    AudioService audioService;
    CacheManager cacheManager;
    /**
     * A track that was resolved before AudioService was bound; onServiceConnected plays it once
     * and then clears it.
     */
    private AudioItem pendingItem;
    private LoadResult pendingResult;

    protected AudioPlayer(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Started in onCreate with the player's playlist file name; the reply comes back as one of the
     * prefixed playlist broadcasts.
     */
    protected abstract Intent createLoadIntent(String fileName);

    /** EXPAND of the stub from the player's four string arrays, saved as fileName. */
    protected abstract Intent createExpandIntent(String fileName);

    /**
     * Prefix of the playlist broadcasts; playlistReceiver strips it off to get the event.
     */
    protected abstract String getActionPrefix();

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    protected abstract TrackLoader.Callback createTrackLoadCallback(AudioItem item);

    protected abstract DetailsListener createDetailsListener(AudioItem item);

    protected abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    protected abstract Runnable createTrackInfoFailureRunnable();

    /**
     * One file per player class; for example, a class named Foo uses "Foo.playlist".
     */
    private String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        setTitle(titleRes);
        ((TextView) findViewById(R.id.playlist_title)).setText(titleRes);
        statusView = findViewById(R.id.status);
        downloadButton = findViewById(R.id.download);
        // text1 is the view the adapter fills with toString by default; getView then overwrites it
        // with the title and fills text2 with the description.
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).description);
                return view;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        // Previous and next pass indexes that may fall outside the list, and playTrack ignores
        // those.
        list.setOnItemClickListener((parent, view, position, id) -> playTrack(position));
        findViewById(R.id.previous).setOnClickListener(view -> playTrack(currentIndex - 1));
        findViewById(R.id.next).setOnClickListener(view -> playTrack(currentIndex + 1));
        findViewById(R.id.play_pause).setOnClickListener(view -> togglePause());
        findViewById(R.id.track_info).setOnClickListener(view -> showTrackInfo());
        downloadButton.setOnClickListener(view -> download());

        // The array is saved only while dialog 2 is shown. Rebuilding trackDetails here gives that
        // dialog its text when the activity recreates it.
        String[] info = savedInstanceState != null ? savedInstanceState.getStringArray(STATE_TRACK_INFO) : null;
        if (info != null) {
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoComment = info[4];
            infoPath = info[5];
            trackInfoShown = true;
            updateTrackDetails(this);
        }

        // The receivers are registered before the services are started, so no reply to the load
        // request and no cache event is missed.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(getActionPrefix() + "broadcast." + event);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            cacheFilter.addAction(CACHE + "broadcast." + event);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // Each service is started as well as bound, so it keeps running after onDestroy unbinds
        // it.
        startService(new Intent(this, AudioService.class));
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        playRequestedTrack(intent);
    }

    /**
     * The download's autoplay intent: plays the track, now from its cached file, once. A player
     * that the intent created plays it when its playlist is shown.
     */
    private void playRequestedTrack(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PLAY_PATH);
        // The path null test ends the loop at once for intents without the extra. Removing the
        // extra keeps a later showPlaylist of the same getIntent from playing the track again.
        for (int i = 0; path != null && i < tracks.getCount(); i++) {
            if (path.equals(tracks.getItem(i).path)) {
                intent.removeExtra(EXTRA_PLAY_PATH);
                playTrack(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selection also runs when cacheConnection connects, so whichever of the two comes last
        // selects this player's cache.
        selectCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Track info is kept only while dialog 2 is open; closing the dialog clears
        // trackInfoShown.
        if (trackInfoShown) {
            outState.putStringArray(STATE_TRACK_INFO,
                    new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath});
        }
    }

    @Override
    protected void onStop() {
        // Asks AudioCacheService to save the cache each time the player leaves the screen, with
        // the ONLY_IF_CHANGED flag set.
        startService(new Intent(CACHE + "action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.quadenex.lagudangdutnostalgia.extra.ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The info thread is dropped first, so no result is handled after the receivers and
        // bindings are gone.
        cancelTrackInfoLoading(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, the prefix plus "broadcast.ERROR" leaves "broadcast.ERROR"; the
            // comparisons below use that remainder.
            String event = intent.getAction().substring(getActionPrefix().length());
            if (event.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // First run: a stub with the playlist's metadata is expanded from the arrays.
                String title = getString(titleRes);
                Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(AudioPlayer.this.getClass().getSimpleName(), title);
                stub.artist = getString(R.string.playlist_artist);
                stub.album = title;
                stub.genre = getString(R.string.playlist_genre);
                stub.imageUrl = "android.resource://" + getPackageName() + "/" + R.drawable.playlist_artwork;
                // The stub becomes the current playlist before EXPAND is sent. Nothing is shown
                // until PLAYLIST_EXPANDED arrives and the last branch shows getCurrentPlaylist.
                setCurrentPlaylist(stub.build());
                startService(createExpandIntent(getPlaylistFileName()));
            } else if (event.equals("broadcast.ERROR")) {
                // Once a playlist is shown, a later ERROR leaves the list and the status as they
                // are.
                if (playlist == null) {
                    statusView.setText(R.string.unable_to_load_playlist);
                }
            } else {
                // Covers PLAYLIST_LOADED and PLAYLIST_EXPANDED; showPlaylist ignores a null
                // current playlist.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refused or failed download and a failed delete put their message in ERROR_MESSAGE.
            if (intent.getAction().equals(CACHE + "broadcast.ERROR")) {
                String message = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    statusView.setText(message);
                }
            }
            // Every cache event may change the current track's state, so the button is recomputed
            // for all of them.
            updateDownloadButton();
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast is unchecked because the binder's type parameter is erased at runtime.
            audioService = ((LocalBinder<AudioService>) service).getService();
            // Plays a track that finished loading before the binding existed.
            if (pendingItem != null) {
                onTrackLoaded(pendingItem, pendingResult);
                pendingItem = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheManager = ((LocalBinder<AudioCacheService>) service).getService();
            // The first selection happens here when onResume ran before the binding was made.
            selectCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    /**
     * Each player keeps its downloads in its own cache file, selected whenever it comes to the
     * front while bound.
     */
    private void selectCache() {
        if (cacheManager != null) {
            // For example, a player class named Foo uses "Foo.cache". Switching again on every
            // resume keeps the service on the cache of the player in front.
            cacheManager.switchCache(getClass().getSimpleName() + ".cache");
            updateDownloadButton();
        }
    }

    private void showPlaylist(Playlist shown) {
        if (shown == null) {
            return;
        }
        // The track list is replaced and the selection is reset; the button is updated because
        // there is now no current item.
        playlist = shown;
        ((TextView) findViewById(R.id.playlist_title)).setText(shown.title);
        Glide.with(this).load(shown.imageUrl).placeholder(R.drawable.playlist_artwork)
                .into((ImageView) findViewById(R.id.artwork));
        tracks.clear();
        tracks.addAll(shown.tracks);
        currentIndex = -1;
        updateDownloadButton();
        // An autoplay intent that started this activity is acted on here, once its track is in the
        // list.
        playRequestedTrack(getIntent());
    }

    private AudioItem currentItem() {
        // Null when nothing is selected or when the list no longer reaches the index.
        return currentIndex >= 0 && currentIndex < tracks.getCount() ? tracks.getItem(currentIndex) : null;
    }

    private void playTrack(int index) {
        // For example, previous at index 0 asks for -1, and next on the last track asks for
        // getCount(); both are ignored.
        if (index < 0 || index >= tracks.getCount()) {
            return;
        }
        currentIndex = index;
        // The button follows the new current track at once, before the track has loaded.
        updateDownloadButton();
        AudioItem item = tracks.getItem(index);
        final TrackLoader.Callback callback = createTrackLoadCallback(item);
        statusView.setText(getString(R.string.loading_track, item.title));
        new TrackLoader(this, cacheManager).load(item, new TrackLoader.Callback() {
            @Override
            public void onResult(LoadResult result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                callback.onError(message, code);
                // Shows trackErrorMessage after the player's callback has run, so a message the
                // callback stores there is the one shown.
                statusView.setText(trackErrorMessage);
            }
        });
    }

    /**
     * Hands what TrackLoader found to AudioService.
     */
    void onTrackLoaded(AudioItem item, LoadResult result) {
        // Only the latest track is parked; an earlier one that was not yet played is replaced.
        if (audioService == null) {
            pendingItem = item;
            pendingResult = result;
        } else if (audioService.play(item, result)) {
            statusView.setText(audioService.getNowPlaying());
        } else {
            statusView.setText(getString(R.string.unable_to_play, item.title));
        }
    }

    private void togglePause() {
        // With nothing loaded in the service, the button starts playback instead; for example,
        // currentIndex -1 plays track 0.
        if (audioService != null && audioService.getItem() != null) {
            audioService.togglePause();
        } else {
            playTrack(Math.max(currentIndex, 0));
        }
    }

    /**
     * What the download button does for the current track, as its label: download, cancel the
     * running download, or delete the downloaded file. 0 when the track cannot be downloaded.
     */
    private int downloadAction() {
        AudioItem item = currentItem();
        // 0 disables the button: there is no current track, the track is a stream or playlist
        // entry, or the cache service is not yet bound.
        if (item == null || !item.isAudio() || cacheManager == null) {
            return 0;
        }
        CacheItem.CacheState state = cacheManager.getItem(item.path).status;
        // A queued or running download can only be cancelled, whatever isCached says.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.cancel_download;
        }
        return cacheManager.isCached(item.path) ? R.string.delete_download : R.string.download;
    }

    private void download() {
        int action = downloadAction();
        // A non-zero action means currentItem is not null, so path is set for every branch that
        // uses it.
        String path = action != 0 ? currentItem().path : null;
        if (action == R.string.cancel_download) {
            cacheManager.cancelDownload(path);
        } else if (action == R.string.delete_download) {
            cacheManager.deleteCache(path);
        } else if (action == R.string.download) {
            // Once downloaded, the track is played from its file through onNewIntent.
            Intent play = new Intent(this, getClass()).putExtra(EXTRA_PLAY_PATH, path)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // currentIndex is the request code, so each track index gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same index.
            cacheManager.enqueueDownload(path, false, true, PendingIntent.getActivity(this, currentIndex, play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        updateDownloadButton();
    }

    private void updateDownloadButton() {
        int action = downloadAction();
        downloadButton.setEnabled(action != 0);
        // A disabled button keeps the download label, since 0 is not a string resource.
        downloadButton.setText(action != 0 ? action : R.string.download);
    }

    /**
     * Reads the track's artist, album and genre on a worker thread while dialog 3 shows. Tracks
     * that are not audio files have no track info.
     */
    private void showTrackInfo() {
        final AudioItem item = currentItem();
        if (item == null) {
            return;
        }
        // A read still running for another track is dropped before a new one starts.
        cancelTrackInfoLoading(this);
        if (!item.isAudio()) {
            createNoTrackInfoRunnable(item).run();
            return;
        }
        // Dialog 3 is built by onCreateDialog as a ProgressDialog and shown while the worker
        // reads; cancelling it drops the read.
        showDialog(3);
        final DetailsListener listener = createDetailsListener(item);
        final Runnable failure = createTrackInfoFailureRunnable();
        // Looked up on the main thread before the worker starts; when a cached file exists, it is
        // read locally instead of fetching the URL.
        final String cached = TrackLoader.cachedFile(cacheManager, item);
        trackInfoThread = new Thread("TrackInfo") {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                TrackInfo info = null;
                try {
                    if (cached != null) {
                        retriever.setDataSource(cached);
                    } else {
                        // Network source, with no extra request headers.
                        retriever.setDataSource(item.path, new HashMap<String, String>());
                    }
                    info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                } catch (RuntimeException e) {
                    Log.w("AudioPlayer", "No track info for " + item.path, e);
                } finally {
                    try {
                        // Failures from release are only logged, so the result is still delivered
                        // to the main thread.
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        Log.w("AudioPlayer", "Unable to release the retriever", e);
                    }
                }
                final TrackInfo result = info;
                final Thread self = this;
                runOnUiThread(() -> {
                    // interrupt does not stop the read above; this identity test is what discards
                    // a cancelled or superseded result.
                    if (trackInfoThread == self) {
                        trackInfoThread = null;
                        if (result != null) {
                            listener.onTrackInfo(result);
                        } else {
                            failure.run();
                        }
                    }
                });
            }
        };
        trackInfoThread.start();
    }

    /**
     * Drops the track info being read, if any.
     */
    static void cancelTrackInfoLoading(AudioPlayer player) {
        // Nulling the field is what makes the thread's result be dropped; interrupt only sets the
        // thread's flag.
        if (player.trackInfoThread != null) {
            player.trackInfoThread.interrupt();
            player.trackInfoThread = null;
        }
    }

    /**
     * Makes the details text of dialog 2 from the info fields that are not empty.
     */
    static void updateTrackDetails(AudioPlayer player) {
        // Builds one line per non-empty field, in this order; for example, only artist "A" and
        // path "p" give two lines, artist first and then path.
        StringBuilder details = new StringBuilder();
        player.appendDetail(details, R.string.detail_artist, player.infoArtist);
        player.appendDetail(details, R.string.detail_album, player.infoAlbum);
        player.appendDetail(details, R.string.detail_genre, player.infoGenre);
        player.appendDetail(details, R.string.detail_comment, player.infoComment);
        player.appendDetail(details, R.string.detail_path, player.infoPath);
        player.trackDetails = details.toString();
    }

    private void appendDetail(StringBuilder details, int format, String value) {
        if (value != null && value.length() > 0) {
            // The separator goes before every entry except the first, so there is no leading or
            // trailing newline.
            details.append(details.length() > 0 ? "\n" : "").append(getString(format, value));
        }
    }

    /**
     * Drops the details dialog built for an earlier track, so showDialog(2) builds it anew.
     */
    static void prepareDetailsDialog(AudioPlayer player) {
        // onCreateDialog reads infoTitle and trackDetails only when it builds the dialog, so a
        // dialog that was kept would show the previous track.
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setOnCancelListener(dialog -> cancelTrackInfoLoading(this));
            return progress;
        }
        if (id == 2) {
            // The title and text are fixed when the dialog is built. OK and cancel clear
            // trackInfoShown, so the info is no longer saved with the instance state.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoShown = false)
                    .setOnCancelListener(dialog -> trackInfoShown = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
