/*
 * Runs playlist load, expand and save requests as an IntentService: each queued intent is handled
 * one at a time on a worker thread, while cancel intents are caught earlier in onStartCommand on
 * the main thread. A load reads a playlist file and, if it is fresh enough, stores it in the
 * static currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources and
 * may save it, and a save writes currentPlaylist to a file. Each step records a LoadStatus both in
 * a field and in shared preferences, so other components can poll it through the static helpers,
 * and outcomes are announced with local broadcasts.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that loads, expands and saves playlists in the background

public class Audioplayer_1581133120_048513e792_PlaylistManager extends IntentService {

    public Audioplayer_1581133120_048513e792_PlaylistManager() {
        super(Audioplayer_1581133120_048513e792_PlaylistManager.class.getSimpleName());
    }

    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy; loader holds whichever file reader or writer was
     * created last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so later load and expand requests handled by this
     * service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; a load sets it, an expand reads and replaces
     * it, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, loader is the writer for that save and is left to finish; otherwise a
        // pending or running load is marked cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so marking the live loader
            // and expander cancelled lets a request that onHandleIntent is still working on notice
            // the cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent
                // always sends 0, which turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // Both null and "" end as ERROR_LOADING with an error broadcast, and no file is
                // touched.
                if (filename == null || "".equals(filename)){
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested first, so it wins over both the not-loaded and the
                    // loaded outcomes even when a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // A null playlist without cancellation means loadPlaylist left STALE,
                        // NOT_FOUND or ERROR_LOADING in status, and that name is sent as
                        // EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous playlist for later expand or save requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding works on whatever the last load or expand left in currentPlaylist;
                // with none, it fails at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String id = playlist.id;
                    Playlist newPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the flag set by a cancel intent is checked here; a cancel of the
                    // expander itself is caught after addTracks returns.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The playlist-level fields are copied, so the expanded playlist
                                // keeps the same id, title, artist, image, album and genre and
                                // gains the tracks from the four arrays.
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the null check, so a cancelled expansion reports
                    // CANCELLED_EXPANDING whether or not build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (newPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else {
                        setStatus(LoadStatus.EXPANDED);
                        // The service is passed the expanded playlist. currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs within the same request after the EXPANDED broadcast, so
                        // receivers see EXPANDED first and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)){
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds now; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh enough;
     * every other path returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before the read, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(Audioplayer_1581133120_048513e792_PlaylistManager.this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With the one-day default, a file written two days ago has age 172,800,000
                    // ms, more than 86,400,000, and is STALE; a timestamp in the future gives a
                    // negative age and is STALE too. A max age of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (age  < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(Audioplayer_1581133120_048513e792_PlaylistManager.this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED, sends the saved broadcast and returns; a null playlist, a null or
     * empty filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Assigning loader makes it the save writer, which onDestroy leaves alone while status
            // is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Each status change goes through here, so the field and the stored copy hold the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    static final String PREFERENCES =
            "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133120_048513e792.PlaylistManager";

    static final String STATUS = "STATUS";

    private void persistStatus(String key, LoadStatus value) {
        SharedPreferences settings =
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast goes out and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    static LoadStatus readStatus (ContextWrapper context) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN; a stored value is turned back into the enum
        // by name, matching persistStatus, which stores value.name().
        if (settings != null && settings.contains(STATUS)) {
            loadStatus = LoadStatus.valueOf(settings.getString(STATUS,
                    LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    /**
     * These helpers read the stored status, not the field, so any component with a context can use
     * them without a reference to the service.
     */
    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        final LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        final LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1581133120_048513e792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist from the four string arrays and saves it as fileName.
     */
    static Intent createExpandIntent(Context ctx, String fileName, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
        Intent intent = new Intent(ACTION_EXPAND, null, ctx,
                Audioplayer_1581133120_048513e792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // Saving is always requested here; only an empty fileName keeps the expanded playlist from
        // being saved.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1581133120_048513e792_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1581133120_048513e792_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is always attached, taken from the field at the moment of sending; filename and
     * playlist id are added only when non-null, so receivers must handle their absence.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1581133120_048513e792_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1581133120_048513e792_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (fileName != null)
            broadcast.putExtra(Audioplayer_1581133120_048513e792_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(Audioplayer_1581133120_048513e792_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Actions and broadcasts share ACTION_PREFIX, while extras use a separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133120_048513e792.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.quadenex.lagudangdutnostalgia.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

}
