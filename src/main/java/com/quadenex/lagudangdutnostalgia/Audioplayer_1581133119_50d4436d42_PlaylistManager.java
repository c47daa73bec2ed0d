/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a new playlist from the current one plus four string-array resources. SAVE
 * writes the current playlist to a file. Each request moves a LoadStatus that is held in a
 * volatile field and mirrored into private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Results go out as local broadcasts, and the last loaded or
 * expanded playlist is kept in a static field. CANCEL is handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker is using.
 */
package com.quadenex.lagudangdutnostalgia;

import static com.quadenex.lagudangdutnostalgia.LoadStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands LOAD, EXPAND and SAVE to onHandleIntent one at a time on a single worker
 * thread, so two of them never run at once. onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1581133119_50d4436d42_PlaylistManager extends IntentService
{
    // intent action prefix
    private static final String ACTION_PREFIX = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_50d4436d42.PlaylistManager.";                           // $codepro.audit.disable stringLiteralDuplication
    
    // shared preferences file holding the status
    private static final String BASE_PREF_FN  = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_50d4436d42.PlaylistManager";                            // $codepro.audit.disable stringLiteralDuplication
    
    // intent actions
    private static final String ACTION_LOAD   = ACTION_PREFIX +  "action.LOAD";                                                                                            // $codepro.audit.disable stringLiteralDuplication
    private static final String ACTION_EXPAND = ACTION_PREFIX +  "action.EXPAND";                                                                                          // $codepro.audit.disable stringLiteralDuplication
    private static final String ACTION_SAVE   = ACTION_PREFIX +  "action.SAVE";                                                                                            // $codepro.audit.disable stringLiteralDuplication
    private static final String ACTION_CANCEL = ACTION_PREFIX +  "action.CANCEL";                                                                                          // $codepro.audit.disable stringLiteralDuplication
    
    // intent extras
    public static final String EXTRA_FILENAME                = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILENAME";                                     // $codepro.audit.disable stringLiteralDuplication
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * LOAD uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS       = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.MAX_AGE_MILLISECS";                            // $codepro.audit.disable stringLiteralDuplication
    /**
     * EXPAND reads this flag only together with a non-empty filename, and treats an absent flag as
     * false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";                         // $codepro.audit.disable stringLiteralDuplication
    /**
     * Each of these four extras holds the resource ID of a string array. EXPAND passes the arrays
     * to addTracks in the order files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RES_ID            = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.FILES_RES_ID";                                 // $codepro.audit.disable stringLiteralDuplication
    public static final String EXTRA_TITLES_RES_ID           = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TITLES_RES_ID";                                // $codepro.audit.disable stringLiteralDuplication
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";                          // $codepro.audit.disable stringLiteralDuplication
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.TRACK_TYPES_RES_ID";                           // $codepro.audit.disable stringLiteralDuplication
    public static final String EXTRA_PLAYLIST_ID             = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.PLAYLIST_ID";                                  // $codepro.audit.disable stringLiteralDuplication
    /**
     * Carries LoadStatus.name() on NOT_LOADED and ERROR broadcasts, so a receiver can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS                  = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.STATUS";                                       // $codepro.audit.disable stringLiteralDuplication
    
    // broadcast actions
    private static final String BROADCAST_PREFIX              = ACTION_PREFIX +   "broadcast.";                                                                            // $codepro.audit.disable stringLiteralDuplication
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this app's process get it.
     */
    public static final String  BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX +  "PLAYLIST_LOADED";                                                                    // $codepro.audit.disable stringLiteralDuplication
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +  "PLAYLIST_NOT_LOADED";                                                                // $codepro.audit.disable stringLiteralDuplication
    public static final String  BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX +  "PLAYLIST_EXPANDED";                                                                  // $codepro.audit.disable stringLiteralDuplication
    public static final String  BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX +  "PLAYLIST_SAVED";                                                                     // $codepro.audit.disable stringLiteralDuplication
    public static final String  BROADCAST_ERROR               = BROADCAST_PREFIX +  "ERROR";                                                                              // $codepro.audit.disable stringLiteralDuplication
    
    
    /**
     * Written on the worker thread but flagged from onStartCommand and onDestroy on the main
     * thread, hence volatile. savePlaylist also replaces it with a PlaylistFile that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistFile   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a CANCEL sets this flag, it stays set for this service instance. Any LOAD or EXPAND
     * still handled by this instance then reports a cancelled result.
     */
    private volatile boolean          cancelRequested;
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * code uses it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * In-memory copy of the last status set. setStatus mirrors it into SharedPreferences for the
     * static readers.
     */
    private volatile LoadStatus   status = UNKNOWN;
    
    // the most recently loaded or expanded playlist, shared with other classes through the static accessors
    private static Playlist currentPlaylist;
    /**
     * Plain static field with no synchronization. LOAD and EXPAND also assign currentPlaylist
     * directly on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist_) { currentPlaylist = playlist_; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    
    public Audioplayer_1581133119_50d4436d42_PlaylistManager()
    {
        // worker thread name
        super("Audioplayer_1581133119_50d4436d42_PlaylistManager");  // $codepro.audit.disable stringLiteralDuplication
    } 
    
    
    @Override public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override public void onDestroy()
    {
        /*
         * cancel a running load, unless a save is in progress
         */
        if (status != SAVING
            && playlistLoader != null 
            && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            // Skipped while status is SAVING, because savePlaylist puts the saving PlaylistFile in
            // this same field. The loader is flagged by writing its state directly.
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        
        /*
         * cancel a running expansion
         */
        if (playlistExpander != null  && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            // The running-or-pending check leaves an idle or finished expander alone.
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    /**
     * Runs on the main thread for each start request, before the intent is queued for the worker.
     * This lets a CANCEL reach a LOAD or EXPAND that is still blocking the worker.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                // handled here rather than on the worker thread
                cancelRequested = true;
                // Unlike onDestroy, this flags the loader whatever the status, so it also reaches
                // a PlaylistFile that is saving.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;  // $codepro.audit.disable constantCondition
                if (playlistExpander != null) 
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // CANCEL is still passed to super, which queues it for onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand
    
    
    // runs on the worker thread
    @Override protected void onHandleIntent(Intent intent)
  	{
  		if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) 
    		{
    			// Status is set before the filename is validated, so getStatus reports LOADING
    			// even for a request that then fails at once.
    			setStatus(LOADING);
    			
    			final String filename        = intent.getStringExtra (EXTRA_FILENAME);
    	        // createLoadIntent overrides this default with 0, which disables the age check.
    	        final long maxAgeMillisecs   = intent.getLongExtra   (EXTRA_MAX_AGE_MILLISECS,86400000L);
                
                // Null and empty filenames are both rejected. When the filename is null, the error
                // broadcast has no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Blocks this worker thread until the file is read. On cancel, loadPlaylist
                // returns null without changing status, and the next check turns that into
                // CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation outranks the result: even a playlist that did load is dropped and
                // not broadcast. A cancelled expander still held in the field from an earlier
                // EXPAND also counts.
                if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist == null)
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS,   status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcaster.sendBroadcast(i);
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets this playlist.
                    currentPlaylist = playlist;
                    
                    i.putExtra(EXTRA_FILENAME,    filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcaster.sendBroadcast(i);
                }
    		} // end action = LOAD
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(EXPANDING);
                
                // Read once into a local, so the whole expansion uses one playlist even if
                // currentPlaylist is reassigned meanwhile.
                final Playlist  loadedPlaylist = currentPlaylist;
                
                if (loadedPlaylist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                               
                // A missing extra yields 0, which is not a valid resource ID for getStringArray.
                final int       filesResID      = intent.getIntExtra   (EXTRA_FILES_RES_ID,            0);
                final int       titlesResID     = intent.getIntExtra   (EXTRA_TITLES_RES_ID,           0);
                final int       descriptionsResID = intent.getIntExtra   (EXTRA_DESCRIPTIONS_RES_ID,     0);
                final int       trackTypesResID = intent.getIntExtra   (EXTRA_TRACK_TYPES_RES_ID,      0);
                final String    filename        = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "a.m3u" with the flag true saves. Filename "" never saves. A
                // null filename with the flag true sets shouldSave, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean   shouldSave      = !"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);   // $codepro.audit.disable booleanMethodReturnNull
    	        
    	        Playlist expandedPlaylist = null;
    	        
    	        // check for a cancel request first
    	        if (cancelRequested)
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
    	        else if (loadedPlaylist != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // The expander is stored in the field before any work starts, so CANCEL or
                        // onDestroy on the main thread can reach it while it runs.
                        playlistExpander        = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null)
                        {
                            // The four arrays are read here on the worker thread and handed to
                            // addTracks in this fixed order.
                            String files[] = resources.getStringArray(filesResID);
                            String titles[] = resources.getStringArray(titlesResID);
                            String descriptions[] = resources.getStringArray(descriptionsResID);
                            String trackTypes[] = resources.getStringArray(trackTypesResID);
                            
                            // The expander copies artist, album, genre and the image URL
                            // from the loaded playlist.
                            final String defaultArtist = loadedPlaylist.artist;
                            final String defaultAlbum = loadedPlaylist.album;
                            // defaultAlbumArtist holds the playlist's genre and
                            // defaultIsCompilation holds its imageUrl. They are assigned to the
                            // expander's genre and imageUrl below.
                            final String defaultAlbumArtist = loadedPlaylist.genre;
                            final String defaultIsCompilation = loadedPlaylist.imageUrl;
                            
                            playlistExpander.artist = defaultArtist;
                            playlistExpander.album = defaultAlbum;
                            playlistExpander.genre = defaultAlbumArtist;
                            playlistExpander.imageUrl = defaultIsCompilation;
                            
                             // build() is called on what addTracks returns. A null result is
                             // reported below as ERROR_EXPANDING.
                             expandedPlaylist   = playlistExpander
                                                     .addTracks(files, titles, descriptions, trackTypes)
                                                     .build();
                        } // end non-null playlist expander
                    } // end non-null resources
                } // end non-null loaded playlist
    	        
                // Checked after build, so a cancel that arrives mid-expansion discards even a
                // playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                
                if (expandedPlaylist != null)
                {
                    setStatus(EXPANDED);
                    
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Replaced before broadcasting, as in LOAD, so receivers see the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
                        broadcaster.sendBroadcast(i);
                    }
                    
                    // The save runs on this same worker thread right after the broadcast. It moves
                    // status on to SAVING, then to SAVED or ERROR_SAVING.
                    if (shouldSave)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else 
                {
                    // Reached when getResources returned null or build produced null.
                    setStatus(ERROR_EXPANDING);
                    
                    broadcastError(null, loadedPlaylist.id);
                } // end unable to expand
    		} // end action = EXPAND
    		else if (ACTION_SAVE.equals(action)) 
            {
    		    // From this point onDestroy leaves the loader field alone, even before
    		    // savePlaylist has checked its input.
    		    setStatus(SAVING);
    		    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist is current now, loaded or expanded. If there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                
                savePlaylist(playlist, filename);
            } // end action = SAVE
    		else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            } // end action CANCEL
    	} // end non-null intent
    } // end onHandleIntent
    
    
    /**
     * Returns the playlist only when it loaded without cancel or failure and is fresh. Otherwise
     * it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as the caller set it
     * when the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        // Stored in the field before load runs, so onDestroy and CANCEL can flag it while load
        // blocks.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) return null;
        
        try
        {
            // now is read before load runs, and the age is measured from it back to the loader's
            // timestamp.
            final long now = System.currentTimeMillis();
            
            playlistLoader.load(this, filename);

            if (playlistLoader .isCancelled()
             || playlistLoader .hasFailed())
            {
                // A cancelled load returns null without touching status, leaving LOADING for
                // onHandleIntent to replace.
                if (playlistLoader.hasFailed()) setStatus(ERROR_LOADING);
                return null; // loading was cancelled or failed
            }
            
            final long loadStart = playlistLoader.timestamp;
            final long elapsedTimeSinceLoadStarted = now - loadStart;
            
            // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
            // elapsed is 90000000 and the result is STALE. A timestamp after now gives a negative
            // elapsed, which is also STALE. maxAgeMillisecs 0 skips the check.
            if (maxAgeMillisecs > 0 && (elapsedTimeSinceLoadStarted < 0 || elapsedTimeSinceLoadStarted > maxAgeMillisecs))
            {
                // too old
                setStatus(STALE);
            }
            else
            {   
                // Only a fresh load is turned into a Playlist, and AudioService is told before
                // onHandleIntent publishes it.
                playlist = playlistLoader.toPlaylist(this);

                setStatus(FRESH);
                
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        
        return playlist;
    } // end loadPlaylist
    

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException instead falls through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(SAVING);
            
            // Replaces the loader field, so a CANCEL from now on flags this saving file, while
            // onDestroy skips it because status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) return;
            
            try
            {
                playlistLoader.save(this, filename);

                // SAVED is set only after save returns without throwing.
                setStatus(SAVED);
                
                broadcastSaved(filename);
                
                // This return keeps a successful save from reaching the error lines below.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // status
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    private void setStatus(LoadStatus status_)
    {
        // Memory and preferences are updated together under the key STATUS, which is the key
        // getStatus reads.
        status = status_;
        saveStatus("STATUS", status); // $codepro.audit.disable stringLiteralDuplication
    } // end setStatus
    
    
    private void saveStatus(final String key, LoadStatus status_)
    {
        // MODE_PRIVATE limits this preferences file to the app itself.
        SharedPreferences sp = getSharedPreferences(BASE_PREF_FN, MODE_PRIVATE); // $codepro.audit.disable stringLiteralDuplication
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status_.name());
                // commit() writes synchronously on the calling thread, so the new status is stored
                // by the time setStatus returns.
                editor.commit();
            }
        }
    } // end saveStatus
    

    /**
     * Reads the stored status, so it works from any ContextWrapper even when no service instance
     * exists. Returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper context)
    {
        LoadStatus status_ = LoadStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences(BASE_PREF_FN, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))  // $codepro.audit.disable stringLiteralDuplication
        {
            // valueOf needs an exact constant name. saveStatus stores name(), and any other string
            // would make valueOf throw IllegalArgumentException.
            status_ = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));  // $codepro.audit.disable stringLiteralDuplication
        } // end non-null and contains status
        
        return status_;
    }
    
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Both comparisons test one read of the stored status, so they cannot see two different
        // values.
        LoadStatus status_ = getStatus(context);
        
        return status_ == LOADING || status_ == EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status_ = getStatus(context);
        
        // True while a save or an expansion is marked in the stored status.
        return status_ == SAVING || status_ == EXPANDING;
    }
    
    
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// intents and broadcasts
	//////////////////////////////////////////////////////////////////////////////////////////////////
    
	static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581133119_50d4436d42_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME,          filename);
        // With max age 0, a load started from this intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    
	/**
	 * Expands the current playlist from the four string arrays and saves it as filename.
	 */
	static Intent createExpandIntent(final Context context, final String filename, final int filesResID,
	                                 final int titlesResID, final int descriptionsResID, final int trackTypesResID)
    {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1581133119_50d4436d42_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME,             filename);
        intent.putExtra(EXTRA_FILES_RES_ID,         filesResID);
        intent.putExtra(EXTRA_TITLES_RES_ID,        titlesResID);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,  descriptionsResID);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,   trackTypesResID);
        // Always true, so an EXPAND from this intent saves after expanding unless the filename is
        // empty.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        
        return intent;
    }
    
    
	private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,  filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    
	/**
	 * Sends the current status name, so callers call setStatus first. Filename and playlist ID are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(i);
    }
    
    
    /**
     * Returns the prefix that every action and broadcast name in this class starts with.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
