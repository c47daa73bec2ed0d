/*
 * Loads a saved playlist file, builds a full playlist from four string-array resources, or saves
 * the current playlist, depending on the intent action; IntentService queues these and handles
 * them one at a time on a worker thread. Each step is recorded as a LoadStatus, both in a volatile
 * field and in a private preferences file, so other components can poll progress through the
 * static getStatus helpers without a service instance. Results go out as local broadcasts that
 * carry the status, filename or playlist id, and a loaded or expanded playlist also becomes the
 * static current playlist. A cancel intent is handled in onStartCommand, outside the queue, by
 * flagging the in-flight file or expander; the queued handlers check those flags after their work
 * finishes.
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

public class Audioplayer_1581133119_e3cb93355e_PlaylistManager extends IntentService {
    /**
     * Preferences file shared by saveStatus and getStatus; the two must name the same file or
     * readers only ever see UNKNOWN.
     */
    private static final String PREFS_FILE = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Every action and broadcast name below starts with the string returned by getActionPrefix;
     * the extra keys further down use a different prefix and do not.
     */
    private static final String ACTION_LOAD = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when loadPlaylist returned null without a cancel; the attached status tells why, for
     * example NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME   = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; when absent the handler uses one day, and zero or a
     * negative value turns the freshness check off.
     */
    private static final String EXTRA_MAX_AGE    = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES      = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES     = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES  = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE       = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS     = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST   = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread in onHandleIntent and also touched by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status; setStatus keeps it and the stored preference in step.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Shared across components: set by broadcastLoaded and broadcastExpanded, read as input by the
     * EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581133119_e3cb93355e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1581133119_e3cb93355e_PlaylistManager() {
        super("Audioplayer_1581133119_e3cb93355e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any queued intent reaches onHandleIntent and tries to
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while status is SAVING, so a save
        // in progress is left untouched.
        if(this.status != LoadStatus.SAVING && this.playlistFile != null) {
            if(this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent waits its turn in the queue, so a cancel handled here can reach the job
        // that is running now; the intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if(this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports it while the
                // file is read.
                this.setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename fails at once; broadcastError omits a null filename
                // but includes an empty one.
                if(filename == null || "".equals(filename)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // Any cancel signal wins over a loaded result. A cancelled file counts here,
                    // which matches loadPlaylist, since that only converts files that are not
                    // cancelled.
                    if(this.cancelled ||
                        (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if(loadedPlaylist == null) {
                        // Not-loaded is a separate broadcast from ERROR, so receivers can react to
                        // a stale or missing file differently from a cancel.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(i);
                    } else {
                        this.broadcastLoaded(loadedPlaylist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                Playlist partialPlaylist = getCurrentPlaylist();
                if(partialPlaylist != null) {
                    // Kept so that both error broadcasts below can name the playlist being
                    // expanded.
                    String playlistId = partialPlaylist.id;
                    int filesResource = intent.getIntExtra(EXTRA_FILES, 0);
                    int titlesResource = intent.getIntExtra(EXTRA_TITLES, 0);
                    int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it, sets
                    // ERROR_SAVING and broadcasts an error after the expanded broadcast has
                    // already been sent.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

                    Playlist expandedPlaylist = null;
                    // Checked before building so an earlier cancel returns early without reading
                    // any resources.
                    if(this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, partialPlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (partialPlaylist != null && resources != null) {
                            // Stored in the field before addTracks runs, so a cancel from
                            // onStartCommand or onDestroy can reach it while tracks are added.
                            this.playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                            if (this.playlistExpander != null) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);

                                // The expander gets the partial playlist's title, artist, album
                                // and image, so the built playlist keeps them.
                                this.playlistExpander.title = partialPlaylist.title;
                                this.playlistExpander.artist = partialPlaylist.artist;
                                this.playlistExpander.album = partialPlaylist.album;
                                this.playlistExpander.imageUrl = partialPlaylist.imageUrl;
                                expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, so a result finished after
                    // a cancel is dropped.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if(expandedPlaylist == null){
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        this.setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastExpanded then
                        // makes it current, and the save happens only after that broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        this.broadcastExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so receivers see the new
                        // playlist even if the save later fails.
                        if (save) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none is set, savePlaylist ends in
                // ERROR_SAVING.
                this.setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // implemented in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loaded, was not cancelled or failed, and is fresh. The status
     * records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if(this.playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long age = now - this.playlistFile.timestamp;
                    // Example with maxAge 86400000: a file stamped two hours ago has age 7200000
                    // and is FRESH, one stamped 25 hours ago is STALE, and a timestamp in the
                    // future gives a negative age and is also STALE.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.toPlaylist(this);
                        this.setStatus(LoadStatus.FRESH);
                        // AudioService is told before this method returns, so it has the playlist
                        // before the caller's loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(LoadStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                this.setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            // Replacing playlistFile while status is SAVING means onDestroy leaves this file alone
            // instead of marking it cancelled.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if(this.playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                this.setStatus(LoadStatus.SAVED);
                this.broadcastSaved(filename);
                // Returning here is what skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change is also written to preferences, so the static readers see the same value
     * as this instance.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        this.saveStatus(STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status and returns UNKNOWN when none has ever been written; this works from
     * any component without a running service.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS)) {
            // valueOf throws if the stored name is not a LoadStatus constant, for example
            // after a constant is renamed.
            status = LoadStatus.valueOf(preferences.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check, so a saved file of any age loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581133119_e3cb93355e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Expands the current playlist from the four string arrays and saves it as filename.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResource, int titlesResource,
                                     int descriptionsResource, int trackTypesResource) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1581133119_e3cb93355e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES, filesResource);
        intent.putExtra(EXTRA_TITLES, titlesResource);
        intent.putExtra(EXTRA_DESCRIPTIONS, descriptionsResource);
        intent.putExtra(EXTRA_TRACK_TYPES, trackTypesResource);
        // Save is always requested, so expanding with a non-empty filename also writes the result
        // to that file.
        intent.putExtra(EXTRA_SAVE, true);
        return intent;
    }

    private void broadcastExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver that reads
            // getCurrentPlaylist on this broadcast gets the new one.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST, playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the expanded broadcast, the current playlist is updated before receivers are
            // told.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST, playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * The current status name lets receivers tell cancel from failure and which phase failed;
     * filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Matches the start of every action and broadcast name in this class, but not of the extra
     * keys.
     */
    public static String getActionPrefix() {
        return "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e3cb93355e.PlaylistManager.";
    }
}
