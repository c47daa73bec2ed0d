/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing the current playlist through a static field. A load reads a stored playlist file,
 * rejects it when older than the requested maximum age, and otherwise hands it to AudioService and
 * broadcasts it. An expand builds a new playlist from the current one plus four parallel resource
 * string arrays and can save it afterwards, while a save writes the current playlist to a named
 * file. Every step records a status in a volatile field and in shared preferences, which the
 * static query methods read back, and each outcome goes out as a local broadcast.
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

public class Audioplayer_1581133119_e1ee052f40_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e1ee052f40.PlaylistManager.";	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX =  ACTION_PREFIX + "broadcast.";
	
	private static final String EXTRA_PREFIX = "com.quadenex.lagudangdutnostalgia.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent the one-day default applies; createLoadIntent always sets it to 0,
     * which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";


	private static final String PLAYLIST_ERROR =  BROADCAST_PREFIX + "ERROR";

   

	private static final String SHARED_PREFS_NAME = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_e1ee052f40.PlaylistManager";
	private static final String STATUS_PREFS_KEY="STATUS";
	
    /**
     * Static, so it outlives each service instance; it is replaced by setCurrentPlaylist,
     * broadcastLoaded and broadcastExpended, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileStore; 
    
    private LocalBroadcastManager broadcaster; 
    
    public Audioplayer_1581133119_e1ee052f40_PlaylistManager() {
		   super("Audioplayer_1581133119_e1ee052f40_PlaylistManager");		
	}
	
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
        
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	
	@Override
	public void onCreate()  {  
		   super.onCreate();
		   broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file store's state is left alone; otherwise a pending or running load
		// is marked cancelled.
		if (status!=LoadStatus.SAVING) {
            if (fileStore!=null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
		
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		}
		
		super.onDestroy();
	}
	
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 if (intent!=null) {
			 String action = intent.getAction();
			 
			 // Cancel is acted on here rather than in onHandleIntent, because the worker handles
			 // queued intents one by one and would only reach a cancel after the running request
			 // ended. The intent is still passed to super, so it is queued and then ignored.
			 if (ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 
				 if (fileStore!=null) {
                     fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED; 
				 }
				 
				 if (expander!=null) {
                     expander.cancel();
				 }
				 
				 stopSelf();
			 }
		 }
		 
		 return super.onStartCommand(intent, flags, startId);
	 }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty name is reported as ERROR_LOADING; broadcastError leaves out
				// the filename extra when it is null.
				if (fileName==null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked first, so even a playlist that loaded is reported as
					// CANCELLED_LOADING, although loadPlaylist has already passed it to
					// AudioService.
					if (cancelled || (fileStore!=null && fileStore.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						
					} else if (playlist!=null) {
                        broadcastLoaded(playlist, fileName);

                    } else {
						// Covers stale, missing and unreadable files; the status extra tells
						// which.
						broadcastNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// The static is read once, and the rest of this branch uses the local copy.
				final Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				
				if (toExpand!=null) {					
					// Each id defaults to 0 when its extra is absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so callers must set
					// all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a name other than "". A null name passes this
					// test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
						
					} else if (toExpand!=null) {
						final Resources res = this.getResources();
						
						if (res!=null) { 
                            this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							
							if (expander!=null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.artist = toExpand.artist;
								expander.imageUrl = toExpand.imageUrl;
								expander.album = toExpand.album;
								expander.genre = toExpand.genre;

								// The four arrays are passed side by side to addTracks, and build
								// returns the expanded playlist.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
						}
					}

					// A cancel that lands during addTracks or build takes precedence over a built
					// result.
					if (expander!=null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,toExpand.id);
						
					} else if (expanded!=null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is replaced by
						// it only in broadcastExpended.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded!=null) {							
							broadcastExpended(expanded);	
						}
						
						// The save runs on this same worker thread, so the status moves on from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null,toExpand.id);
					}

                } else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// A null current playlist or a missing name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// A new file store is stored in the field on each load, so a cancel from onStartCommand or
		// onDestroy reaches the one in progress.
		fileStore = new Playlist.PlaylistFile();
		
		Playlist playlist = null;
		
		if (fileStore!=null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				fileStore.load(this,fileName);
				
				// A cancel without failure leaves the status at LOADING, and onHandleIntent then
				// replaces it with CANCELLED_LOADING.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - fileStore.timestamp;
					
					// a max age of zero or less accepts a playlist of any age
					if (maxAge>0 && (age<0 || age>maxAge)) {
						setStatus(LoadStatus.STALE);
						
					} else {
						playlist = fileStore.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist); 
					}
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
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Becomes true only when save returns without an IOException; a rejected playlist or name
		// also falls through to the error broadcast.
		boolean saved = false; 
		
		if (playlist!=null && fileName!=null && !"".equals(fileName)) {  
			setStatus(LoadStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(playlist);
			
			if (fileStore!=null) {
				try {
					fileStore.save(this,fileName);
					saved = true;
					
					setStatus(LoadStatus.SAVED);
					broadcastSaved(fileName);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every status change is also written to preferences through commit, which writes
	 * synchronously, so getStatus in other components sees it once this returns.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_PREFS_KEY, status);
	}
	
	
	private void persistStatus(String key, LoadStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor!=null) {
				// The enum name is stored, and getStatus turns it back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws if the stored name is not a
	 * LoadStatus constant.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs!=null) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				String statusName = prefs.getString(STATUS_PREFS_KEY, LoadStatus.UNKNOWN.name());
				status = LoadStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they work without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus  status = getStatus(context);		
		return status==LoadStatus.LOADING || status==LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus  status = getStatus(context);		
		return status==LoadStatus.SAVING || status==LoadStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus  status = getStatus(context);		
		return status==LoadStatus.EXPANDING;		
	}
	
	/**
	 * A max age of 0 makes the load accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581133119_e1ee052f40_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME,  fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
	    return intent;
	}
	
	/**
	 * Expands the current playlist from the four string arrays and saves it as fileName.
	 */
	static Intent createExpandIntent(Context context, String fileName, int filesResId, int titlesResId,
			int descResId, int trackTypesResId) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1581133119_e1ee052f40_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME,  fileName);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// The save flag is always set, so passing "" as the name is the only way to expand without
		// saving.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	    return intent;
	}
	
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // The status name lets receivers tell a cancel from an error and see which action it came
	    // from.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (fileName!=null) {
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    
	    if (playlistId!=null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(Playlist playlist, String fileName) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // The static is replaced before the broadcast is sent, so receivers calling
		    // getCurrentPlaylist get the loaded playlist.
		    currentPlaylist = playlist;
		    
		    intent.putExtra(EXTRA_FILENAME, fileName);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(intent);
	}
    
   private void broadcastExpended(Playlist playlist) {
        if (playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // As with loading, the static is replaced before receivers are told.
            currentPlaylist = playlist;
            
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcaster.sendBroadcast(intent);
        }
    }

}
