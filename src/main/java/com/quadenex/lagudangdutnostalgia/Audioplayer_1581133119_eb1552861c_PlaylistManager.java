package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled one at a time on a worker thread by onHandleIntent, while onStartCommand
 * runs on the main thread. The status is kept in SharedPreferences so other components can read it
 * through getStatus.
 */
public class Audioplayer_1581133119_eb1552861c_PlaylistManager extends IntentService {

	// Playlist action prefix
	private static final String sActionPrefix = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_eb1552861c.PlaylistManager.";
	
	// Intent extra prefix
	private static final String sExtraPrefix = "com.quadenex.lagudangdutnostalgia.PlaylistManager.";
    
	/**
	 * Static, so it outlives each service instance for as long as the process lives. LOAD and
	 * EXPAND replace it only on success, and SAVE writes whatever it holds.
	 */
	private static Playlist sCurrentPlaylist = null;
	
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Change it only through setStatus, so the field and the stored copy stay the same.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
	
	/**
	 * Nothing here resets it, so after one CANCEL every later LOAD on this instance reports
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	
	public Audioplayer_1581133119_eb1552861c_PlaylistManager() {
		super("Audioplayer_1581133119_eb1552861c_PlaylistManager");
	}
	
		
	static final void setCurrentPlaylist(Playlist playlist) {
		
		sCurrentPlaylist = playlist;		
		
	}
	
	
	static final Playlist getCurrentPlaylist() {
		
		return sCurrentPlaylist;
		
	}
	
	
	@Override
	public void onCreate() {
	
		super.onCreate();
		mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}

	
	@Override
	public void onDestroy() {
		
		// A save in progress is left running so the file is still written.
		if (status != LoadStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning())) {

				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				
			}
			
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
			
		}
		
		super.onDestroy();
				
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null) {

			// Cancel request overrides any other kind of request
			if ((sActionPrefix + "action.CANCEL").equals(intent.getAction())) {
				
				// This runs on the main thread before the intent is queued, so it reaches the
				// request already running instead of waiting behind it. The CANCEL intent is still
				// passed to super and ends up doing nothing in onHandleIntent.
				cancelled = true;
				
				if (loader != null) {
				
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
					
				}
				
				if (expander != null) {

					expander.cancel();
					
				}
				
				stopSelf();
							
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);		
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			
			if ((sActionPrefix + "action.LOAD").equals(action)) {
				
				// Set load status
				setStatus(LoadStatus.LOADING);
				
				// Populate variables from intent (default maximum age is one day)
				final String filename = intent.getStringExtra(sExtraPrefix + "extra.FILENAME");
				// 86400000 = 24 * 60 * 60 * 1000. A value of 0 turns off the age check, and
				// createLoadIntent sends 0.
				final long maxLoadAgeMillis = intent.getLongExtra(sExtraPrefix + "extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				
				// Load playlist if filename was specified
				if (filename == null || "".equals(filename)) {
					
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				else {	
					
					// A cancelled loader means the load was stopped, because loadPlaylist reads
					// only when the loader is not cancelled. A cancelled expander left from an
					// earlier EXPAND also makes this load report as cancelled.
					loadedPlaylist = loadPlaylist(filename, maxLoadAgeMillis);
					
					// If process has been cancelled, broadcast a cancelled loading event; 
					// otherwise broadcast whether the playlist was loaded
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					}
					else if (loadedPlaylist == null) {
						

						// Populate and send an intent to broadcast a
						// playlist not loaded event
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING, which a failure the loader reported sets too.
						broadcastIntent.putExtra(sExtraPrefix + "extra.STATUS", status.name());
						broadcastIntent.putExtra(sExtraPrefix + "extra.FILENAME", filename);
						mBroadcastManager.sendBroadcast(broadcastIntent);
						
					}
					else {
						
						// Populate and send an intent to broadcast a
						// playlist loaded event
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						sCurrentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(sExtraPrefix + "extra.FILENAME", filename);
						broadcastIntent.putExtra(sExtraPrefix + "extra.PLAYLIST_ID", loadedPlaylist.id);
						mBroadcastManager.sendBroadcast(broadcastIntent);
						
					}

				}
				
			}
			else if ((sActionPrefix + "action.EXPAND").equals(action)) {
								
				// Set status
				setStatus(LoadStatus.EXPANDING);
				
				// Works on the playlist left by an earlier LOAD or by setCurrentPlaylist.
				final Playlist inputPlaylist = sCurrentPlaylist;
				
				if (inputPlaylist == null) {

					// Signal an error
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				else {
				
					// Populate variables from intent
					final String inputPlaylistId = inputPlaylist.id;
					// All four ids default to 0, which is not a valid resource id, so callers must
					// pass every one.
					final int fileListResId = intent.getIntExtra(sExtraPrefix + "extra.FILES_RES_ID", 0);
					final int titleListResId = intent.getIntExtra(sExtraPrefix + "extra.TITLES_RES_ID", 0);
					final int descListResId = intent.getIntExtra(sExtraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeListResId = intent.getIntExtra(sExtraPrefix + "extra.TRACK_TYPES_RES_ID", 0);				
					final String saveFilename = intent.getStringExtra(sExtraPrefix + "extra.FILENAME");
					// An empty filename turns saving off. A null filename keeps the flag, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveFilename) ? false : intent.getBooleanExtra(sExtraPrefix + "extra.SAVE_AFTER_EXPANDING", false));

					// Expand playlist items
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
						
					}
					else {
						
						// Get resources object
						Resources r = getResources();
						
						if (r != null) {
							
							// Create a playlist expander
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							
							if (expander != null) {

								// Get resource arrays
								final String[] fileListArray = r.getStringArray(fileListResId);
								final String[] titleListArray = r.getStringArray(titleListResId);
								final String[] descListArray = r.getStringArray(descListResId);
								final String[] trackTypeListArray = r.getStringArray(trackTypeListResId);
								
								// Populate playlist expander's input
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.artist = inputPlaylist.artist;
								currentExpander.genre = inputPlaylist.genre;
								currentExpander.album = inputPlaylist.album;
								currentExpander.imageUrl = inputPlaylist.imageUrl;

								// Run playlist expander and get output
								expandedPlaylist = currentExpander.addTracks(fileListArray, titleListArray, descListArray, trackTypeListArray).build();
								
							}
							
						}
						
					}

					// If process has been cancelled, broadcast a cancelled expanding event; 
					// otherwise if expanding failed, signal an error
					if (expander != null && expander.isCancelled()) {
						
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						
					}
					else if (expandedPlaylist == null) {
						
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
						
					}
					else {
											
						// Otherwise, if expanding has completed without error, send a local broadcast event
						setStatus(LoadStatus.EXPANDED);
						
						// Runs before sCurrentPlaylist is replaced, and is given the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Signal that playlist expansion was successful
						// Populate and send an intent to broadcast a
						// playlist expanded event
						if (expandedPlaylist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							sCurrentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(sExtraPrefix + "extra.PLAYLIST_ID", expandedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
							
						}
						
						// Save the expanded playlist
						if (saveAfterExpanding) {
							
							// Runs after EXPANDED has been broadcast. A failed save sends its own
							// ERROR broadcast and leaves the status at ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
							
						}

					}
					
				}

			}
			else if ((sActionPrefix + "action.SAVE").equals(action)) {								
				
				// Set status
				setStatus(LoadStatus.SAVING);
				
				// Populate variables from intent
				final String filename = intent.getStringExtra(sExtraPrefix + "extra.FILENAME");
				
				// Save playlist
				savePlaylist(sCurrentPlaylist, filename);
				
			}
			else if ((sActionPrefix + "action.CANCEL").equals(action)) {
				
				// Cancel request overrides any other kind of request
				
			}
					
		}

	}

	
	/**
	 * Returns null when the playlist is stale, stopped, failed, missing or unreadable, and sets
	 * the matching status. A failure reported by hasFailed leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillis) {
		
		Playlist loadedPlaylist = null;
		
		// Create loader object
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {

			try {
				
				// Start stopwatch
				final long startTimeMillis = System.currentTimeMillis();
				
				// Try to load the playlist
				loader.load(this, filename);

				// Only go on if loading was neither stopped nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Check if the playlist is stale
					loadedPlaylist = null;

					// No need to bypass the expiry check: calling this method 
					// with maxLoadAgeMillis = 0 will cause it to do so
					final long milliSecsSinceLoaded = startTimeMillis - loader.timestamp;
					
					// A negative age, meaning timestamp is later than the start time, counts as
					// stale. Example: with a limit of 86400000, a save from 90000000 ms ago gives
					// STALE.
					if (maxLoadAgeMillis > 0 && (milliSecsSinceLoaded < 0 || milliSecsSinceLoaded > maxLoadAgeMillis)) {

						// Playlist too old
						setStatus(LoadStatus.STALE);
						
					}
					else {
					// If not, read the playlist and return it
	
						loadedPlaylist = loader.toPlaylist(this);
						
						setStatus(LoadStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
						
					}
					
				}
				else if (loader.hasFailed()) {
					
					// The file could not be read
					setStatus(LoadStatus.ERROR_LOADING);
					
				}
								
			} catch (FileNotFoundException e) {

				loadedPlaylist = null;
				
				setStatus(LoadStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				loadedPlaylist = null;
				
				setStatus(LoadStatus.ERROR_LOADING);
				
			}
    			
		}
		
		return loadedPlaylist;
		
	}
	

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. Success
	 * returns early, so the error broadcast is not sent.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && (filename != null && !"".equals(filename))) {
			
			setStatus(LoadStatus.SAVING);

			// Replaces the loader field, so cancel and onDestroy act on this saver. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null) {

	    		// Attempt to save playlist to disk
	    		try {
	
	    			loader.save(this, filename);
	
	    			setStatus(LoadStatus.SAVED);
	    			
	    			// Broadcast playlist saved event
	    			broadcastSaved(filename);
	
	    			return;
	    			
	    		} catch (FileNotFoundException e) {
	
	    			e.printStackTrace();
	
	    		} catch (IOException e) {
	
	    			e.printStackTrace();
	
	    		}
	    					
			}
								
		}
		
		setStatus(LoadStatus.ERROR_SAVING);
		
		// Broadcast playlist error
		broadcastError(filename, null);
		
	}
	
	
	/**
	 * Every change is written to disk straight away on the calling thread.
	 */
	private void setStatus(final LoadStatus status) {
		
    	// Update status member and persist it
		this.status = status;
		persistStatus("STATUS", status);
		
	}
	
	
	private void persistStatus(final String keyName, final LoadStatus status) {

		// Persist playlist status to disk
		final SharedPreferences prefs = getSharedPreferences("com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_eb1552861c.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				
				editor.putString(keyName, status.name());

				// commit writes synchronously, so getStatus called from elsewhere sees the value
				// as soon as this returns.
				editor.commit();

			}

		}		
		
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored. The value survives process restarts, so a process
	 * killed mid-load still reads LOADING.
	 */
	static final LoadStatus getStatus(final ContextWrapper context) {
		
		// Read persisted playlist status
		final SharedPreferences prefs = context.getSharedPreferences("com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_eb1552861c.PlaylistManager", Context.MODE_PRIVATE);
		LoadStatus status = LoadStatus.UNKNOWN;

		if (prefs != null && prefs.contains("STATUS")) {
			
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}
	
	
	static final boolean isExpanding(final ContextWrapper context) {
		
		return getStatus(context) == LoadStatus.EXPANDING;
										
	}
	
	
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
				
		final LoadStatus status = getStatus(context);
		
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
								
	}
	
	
	static final boolean isSavingOrExpanding(final ContextWrapper context) {
				
		final LoadStatus status = getStatus(context);
		
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
								
	}


	// ******************************** 
	// Intent builders
	// ******************************** 

	static final Intent createLoadIntent(Context ctx, String file) {

		Intent loadIntent = new Intent(sActionPrefix + "action.LOAD", null, ctx, 
				Audioplayer_1581133119_eb1552861c_PlaylistManager.class);
		loadIntent.putExtra(sExtraPrefix + "extra.FILENAME", file);
		// An age of 0 skips the staleness check, so any saved playlist is accepted.
		loadIntent.putExtra(sExtraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
		
	}

	
	/**
	 * Expands the current playlist from the four string arrays and saves it as file.
	 */
	static final Intent createExpandIntent(Context ctx, String file, int fileListResId, int titleListResId,
			int descListResId, int trackTypeListResId) {

		Intent expandIntent = new Intent(sActionPrefix + "action.EXPAND", null, ctx, 
				Audioplayer_1581133119_eb1552861c_PlaylistManager.class);
		expandIntent.putExtra(sExtraPrefix + "extra.FILENAME", file);
		expandIntent.putExtra(sExtraPrefix + "extra.FILES_RES_ID", fileListResId);
		expandIntent.putExtra(sExtraPrefix + "extra.TITLES_RES_ID", titleListResId);
		expandIntent.putExtra(sExtraPrefix + "extra.DESCRIPTIONS_RES_ID", descListResId);
		expandIntent.putExtra(sExtraPrefix + "extra.TRACK_TYPES_RES_ID", trackTypeListResId);
		expandIntent.putExtra(sExtraPrefix + "extra.SAVE_AFTER_EXPANDING", true);
		
		return expandIntent;
		
	}

	
	public static String getActionPrefix() {
		
		return sActionPrefix;
		
	}
	
	
	// ******************************** 
	// Broadcasting events
	// ******************************** 
	
	private void broadcastSaved(final String filename) {

		// Broadcast playlist saved event		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(sExtraPrefix + "extra.FILENAME", filename);
		mBroadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	
	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		// Broadcast playlist error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(sActionPrefix + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(sExtraPrefix + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(sExtraPrefix + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(sExtraPrefix + "extra.PLAYLIST_ID", playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcastIntent);		
		
	}
	
	
}
