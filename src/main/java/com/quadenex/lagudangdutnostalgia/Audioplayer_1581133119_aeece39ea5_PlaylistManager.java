/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a LoadStatus both in
 * a volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is... helpers. The static currentPlaylist is shared state: EXPAND and SAVE
 * read it, while a successful load or expansion replaces it just before broadcasting.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks after loading and before and after expanding.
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

public class Audioplayer_1581133119_aeece39ea5_PlaylistManager extends IntentService {
  
  // Note:  "volatile" because these are being set in one thread and accessed
  // in another.
  private volatile Playlist.PlaylistFile playlistStorage;
  /**
   * Assigned by expandPlaylist before it builds, so cancel() from the main thread can reach an
   * expansion that is still running.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded copy
   * its name into EXTRA_STATUS, so the status must be set before either is called.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  /**
   * Set only when ACTION_CANCEL arrives; the worker checks it after loadPlaylist returns and
   * before expandPlaylist starts.
   */
  private volatile boolean cancelled;
  
  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Intent action strings for playlist management.
   * When an intent is sent with ACTION_LOAD it will attempt to load the playlist
   * given by the two Extras given BY FILENAME and MAX_AGE_MILLISECS.  The first
   * extra is the filename that the playlist is saved in.  The second extra
   * indicates the oldest version of a saved playlist we are willing to accept.
   */
  private static final String ACTION_PREFIX =
      "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_aeece39ea5.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Its EXTRA_STATUS tells receivers why no playlist came back, for example STALE, NOT_FOUND or
   * ERROR_LOADING.
   */
  static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  // returned if 'FRESH' loading failed
  static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  /**
   * Action and broadcast names share this prefix; the extras use a different prefix, so it does
   * not match them.
   */
  public static String getPrefix() {
    return ACTION_PREFIX;
  }
  
  private static final String EXTRA_PREFIX =
      "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  /**
   * Each of these carries the ID of a string-array resource; an extra that is missing reads as 0.
   */
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  /**
   * A missing extra means one day (24 * 3600000 = 86,400,000 ms); a value of 0 or less turns the
   * age check off.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  // Rather than "constructor"
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, so it is created here, before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    
    // Only the storage field is tested against SAVING; a pending or running expansion is cancelled
    // in every case.
    if (status != LoadStatus.SAVING &&  // Avoid blowing away the object that's saving itself!
        playlistStorage != null && 
        (playlistStorage.isPending() || playlistStorage.isRunning())) 
      playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) 
      playlistExpander.cancel();
    
    super.onDestroy();
  }
  
  /**
   * Constructor.
   */
  public Audioplayer_1581133119_aeece39ea5_PlaylistManager() {
    // The name passed to IntentService names its worker thread.
    super(Audioplayer_1581133119_aeece39ea5_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier intent; the cancel intent itself is still queued and
    // does nothing in onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (null != playlistStorage) {
          playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (null != playlistExpander) {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which cancels again any file operation or expansion that is
        // still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The work done off the main thread.
   * 
   * Caveat:  Due to Android's mechanism for killing background services,
   * one must treat this method as if execution could end abruptly at any time.
   * For proper cleanup, an overridden {@code onDestroy} will be needed.
   * 
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Persisted at once so pollers see LOADING even before the filename is checked.
        setStatus(LoadStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliseconds = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);
        Playlist playlist = null;

        // Check filename
        if (filename == null || "".equals(filename)) { // fail
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAgeMilliseconds);
          
          // Checked only after loadPlaylist returns, so a fresh playlist may already have gone to
          // AudioService; only the broadcast and the currentPlaylist update are skipped.
          if (cancelled || 
              (playlistStorage != null && playlistStorage.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // nothing on disk, or it's too stale
          if (playlist == null) {
            // loadPlaylist has already set the status (STALE, NOT_FOUND or ERROR_LOADING), and the
            // broadcast carries it.
            broadcastPlaylistNotLoaded(null, filename);
          }
          else {
            // Besides broadcasting, this makes the loaded playlist the current one.
            broadcastLoaded(playlist, filename);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(LoadStatus.EXPANDING);
        
        // Taken once so that later changes to the static field do not affect this run.
        final Playlist stub = currentPlaylist;
        String stubId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean shouldSave = false;
        if (null != stub) {
          stubId = stub.id;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null one does not, and savePlaylist then reports
          // ERROR_SAVING.
          shouldSave = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        else {
          // Nothing to expand
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        Playlist playlist = null;
        // Checked before the resource reads, so a cancel that arrived first skips the expansion
        // entirely.
        if (cancelled) {
          playlist = null;
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, stub.id);
          return;
        }
        else {
          playlist = expandPlaylist(stub, 
                                    filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }
        
        // After expanding, only the expander's own cancelled state is consulted.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, stubId);
          return;
        }
        // Didn't expand?
        if (playlist == null) {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, stubId);
        }
        else {
          setStatus(LoadStatus.EXPANDED);
          // AudioService is told before BROADCAST_EXPANDED is sent, and any save follows both.
          AudioService.onPlaylistExpanded(playlist);  // Tell the audio service that the stub has now been expanded
          broadcastExpanded(playlist);
          if (shouldSave) {
            // The status then moves from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or the
        // filename is missing or empty.
        setStatus(LoadStatus.SAVING);
        
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in #onStartCommand.
      }
    }
  }
  
  /**
   * Returns a playlist only when the file loads without being cancelled or failing and is young
   * enough; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    playlistStorage = new Playlist.PlaylistFile();
    Playlist result = null;
    if (playlistStorage != null) {
      try {
        // Determine whether it's too old.
        long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        // A cancelled load returns null and leaves the status at LOADING; a failed one sets
        // ERROR_LOADING.
        if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
          long ageMilliseconds = now - playlistStorage.timestamp;
          // The playlist is too old, or its timestamp lies in the future
          if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
            setStatus(LoadStatus.STALE);
          }
          else {
            // Try to read.
            result = playlistStorage.toPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // The AudioService callback runs here, on the worker thread.
            AudioService.onPlaylistLoaded(result);  // Tell the audio service that a new playlist has been loaded
          }
        }
        else if (playlistStorage.hasFailed()) {
          setStatus(LoadStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(LoadStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * Writes playlist to filename and ends in SAVED with BROADCAST_SAVED, or in ERROR_SAVING with an
   * error broadcast; a null playlist or a missing or empty filename fails before any file is
   * touched.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(LoadStatus.SAVING);
      // The status is already SAVING when this field is replaced, so onDestroy leaves this save
      // alone.
      playlistStorage = new Playlist.PlaylistFile(playlist);
      if (playlistStorage != null) {
        try {
          playlistStorage.save(this, filename);
          setStatus(LoadStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(LoadStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Reads four string arrays, one per resource ID, and builds a full playlist with the stub's id,
   * title, artist, image URL, album and genre. Each ID must name a string array, or getStringArray
   * throws Resources.NotFoundException.
   */
  private Playlist expandPlaylist(Playlist stub, 
                                  int filesResId, 
                                  int titlesResId, 
                                  int descriptionsResId, 
                                  int trackTypesResId) {
    Playlist result = null;

    Resources res = getResources();
    if (res != null) {
      playlistExpander = new Playlist.PlaylistExpander(stub.id, stub.title);
      if (playlistExpander != null) {
        String[] fileUrls = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypeNames = res.getStringArray(trackTypesResId);
        playlistExpander.artist = 
            stub.artist;
        playlistExpander.imageUrl = 
            stub.imageUrl;
        playlistExpander.album = 
            stub.album;
        playlistExpander.genre = 
            stub.genre;
        
        result = playlistExpander.addTracks(fileUrls, titles, descriptions, 
            trackTypeNames).build();
      }
    }
    return result;
  }
  
  /**
   * The field and the stored preference always change together, so readStatus in another component
   * sees the same value.
   */
  private void setStatus(LoadStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  private void persistStatus(String fieldname, LoadStatus status) {
    SharedPreferences pref = 
        getSharedPreferences("com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_aeece39ea5.PlaylistManager", 
                             Context.MODE_PRIVATE);
    if (pref != null) {
      final SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(fieldname, status.name());
        // commit() writes synchronously, so the value is on disk before the next step; it blocks
        // only the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; the file name and key must match those used
   * by persistStatus.
   */
  static LoadStatus readStatus(ContextWrapper contextWrapper) {
    LoadStatus result = LoadStatus.UNKNOWN;
    String fieldname = "STATUS";
    SharedPreferences pref = contextWrapper.getSharedPreferences(
        "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_aeece39ea5.PlaylistManager",
        Context.MODE_PRIVATE);
    if (pref != null && pref.contains(fieldname)) {
      final String value = pref.getString(fieldname, 
          LoadStatus.UNKNOWN.name());
      result = LoadStatus.valueOf(value);
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == LoadStatus.EXPANDING;
  }
  
  /**
   * The stored value survives the service, so if the process is killed mid-operation it stays at
   * LOADING or EXPANDING until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final LoadStatus value = readStatus(contextWrapper);
    return value == LoadStatus.LOADING || 
        value == LoadStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final LoadStatus value = readStatus(contextWrapper);
    return value == LoadStatus.SAVING || 
        value == LoadStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns the staleness check off, so a saved copy of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent result = new Intent(ACTION_LOAD, null, context, 
        Audioplayer_1581133119_aeece39ea5_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
  
  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which step failed, for example CANCELLED_LOADING or
    // ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String playlistID, String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
}
