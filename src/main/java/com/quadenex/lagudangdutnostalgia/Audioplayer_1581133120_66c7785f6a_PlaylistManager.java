/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread,
 * records each step as a LoadStatus name in private shared preferences, and reports each outcome
 * through a local broadcast. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running PlaylistFile or PlaylistExpander so the worker discards its result.
 * Within this class the static current playlist is set only by the loaded and expanded broadcasts,
 * and expand and save requests both read it. Other components poll progress through the static
 * status helpers.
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

// Manager of long-lasting tasks such as loading, expanding and saving playlists

public class Audioplayer_1581133120_66c7785f6a_PlaylistManager extends IntentService {
    // Task-related constants
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day
    /**
     * Also used as the shared preferences file name by putStatus and readStatus, so changing it
     * loses any status already stored.
     */
    private static final String ACTION_PREFIX = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133120_66c7785f6a.PlaylistManager";
    /**
     * Key holding the status enum's name; readStatus parses it back with valueOf, which throws
     * IllegalArgumentException for a stored name that is no longer a constant.
     */
    private static final String PREF_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; createLoadIntent
     * always sends zero, while an intent without this extra gets the one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.STATUS";

    /**
     * Mirrors the last value passed to setStatus; onDestroy checks it to leave a save alone, and
     * the error and not-loaded broadcasts copy its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * PlaylistFile of the latest load or save; volatile because onStartCommand and onDestroy read
     * it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Expander of the latest expand request, kept in a field so a cancel can reach it while tracks
     * are being added.
     */
    private volatile Playlist.PlaylistExpander expander;
    // Set when a cancellation request arrives, so that a loaded or expanded playlist is discarded
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which IntentService stops when its queue
     * empties; expand and save requests take their playlist from here, not from the intent.
     */
    private static Playlist currentPlaylist; // the currently loaded or expanded playlist

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1581133120_66c7785f6a_PlaylistManager() {
        // IntentService needs a name for its worker thread; the class's simple name is used.
        super(Audioplayer_1581133120_66c7785f6a_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        // A running or pending load is flagged cancelled, but not while the status is SAVING, so a
        // save in progress is not touched.
        if ((status != LoadStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;  // cancel loading
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();   // cancel expanding
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start arrives, so a cancel reaches the
        // task the worker is busy with; in onHandleIntent it would only be seen after that task
        // finished.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistFile.LoadState.CANCELLED; // cancel loading if running/about to start
            }
            if (expander != null) {
                expander.cancel(); // cancel expanding if running/about to start
            }
            // Stopping the service makes IntentService quit its worker looper, so intents still
            // queued behind the current one are not handled.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from here on.
                setStatus(LoadStatus.LOADING);
                // Load the playlist given specific playlist parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a load that completed just as a
                    // cancel arrived is still discarded; the expander test can also match a
                    // cancelled earlier expand in this instance.
                    if (cancelled ||
                            ((storage != null) && storage.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status loadPlaylist set, such as STALE or NOT_FOUND, travels in
                            // the broadcast's status extra.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current play list
                setStatus(LoadStatus.EXPANDING);
                // Expansion works on whatever playlist the last loaded or expanded broadcast
                // stored.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    boolean save;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // All four array ids must be supplied: a missing extra gives 0, and
                    // getStringArray has no resource with id 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after the expanded
                    // broadcast.
                    save = !("".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started returns at once, without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building so a cancel in onStartCommand
                            // can reach it during addTracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps artist, album, genre and image.
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build so a cancel during addTracks or build discards the
                    // result even if a playlist was produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService is notified before listeners get the broadcast;
                            // broadcastExpanded also makes this the current playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpanded(expandedPlaylist, id);
                            if (save) {
                                // Saving runs in this same worker call, so the status goes
                                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // No current playlist exists; the error broadcast carries neither filename nor
                    // id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Storing it in the field lets a cancel or onDestroy reach this load, and drops any
        // earlier PlaylistFile.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // measured age.
                long nowMillisecs = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillisecs = nowMillisecs - storage.timestamp;
                    // Example: max age 86,400,000 ms and a file stamped 90,000,000 ms ago gives
                    // age 90,000,000 > max, so STALE and a null result; a timestamp in the future
                    // gives a negative age, also STALE. With max age 0 any age is accepted.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0)
                            || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Called before onHandleIntent's cancellation check, so it runs even for a
                        // load afterwards reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING.
        boolean ok = (playlist != null) && (filename != null) && !"".equals(filename);
        if (ok) {
            setStatus(LoadStatus.SAVING);
            // With status SAVING, onDestroy leaves this PlaylistFile unflagged.
            storage = new Playlist.PlaylistFile(playlist);
            try {
                if (storage != null) {
                    storage.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                } else {
                    return;
                }
            } catch (IOException e) {
                // Routes the failure to the shared error path below.
                ok = false;
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // Persisted as well as held in the field so other components, and later instances of this
        // service, can read it through readStatus.
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, LoadStatus status) {
        String name = ACTION_PREFIX;
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static LoadStatus readStatus(ContextWrapper context) {
        final String name = ACTION_PREFIX;
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored key, UNKNOWN is returned.
            if (prefs.contains(PREF_STATUS)) {
                status = LoadStatus.valueOf(
                        prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while an expand is in progress, as last recorded by setStatus.
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // True from the start of a load until its outcome is stored, and while an expand runs.
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // Also true during the SAVING step of an expand that saves afterwards.
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        // An explicit intent aimed at this service; the zero max age means the file is used
        // whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581133120_66c7785f6a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is set before sending, so receivers calling
        // getCurrentPlaylist see the new one.
        Audioplayer_1581133120_66c7785f6a_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so it carries the outcome loadPlaylist stored.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist before receivers are told, so a later save request saves
        // the expanded version.
        Audioplayer_1581133120_66c7785f6a_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example CANCELLED_EXPANDING
        // versus ERROR_EXPANDING; filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // Adds a trailing dot, so the result is a prefix of every action and broadcast name built
        // from ACTION_PREFIX.
        return ACTION_PREFIX + ".";
    }
}
