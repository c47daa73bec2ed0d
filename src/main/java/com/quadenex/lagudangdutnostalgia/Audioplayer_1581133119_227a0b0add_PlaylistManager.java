/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a filename, a playlist id or a status
 * name. The static currentPlaylist is the hand-off between requests: a successful load or expand
 * replaces it, and expand and save both read it, so they need an earlier load, expand or
 * setCurrentPlaylist. Every step records its LoadStatus in a field and in private
 * SharedPreferences, so readStatus and the isX helpers can check progress from any component.
 * Cancel intents are handled in onStartCommand on the main thread, so they reach the running job
 * instead of waiting in the queue behind it.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1581133119_227a0b0add_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service: a successful load or expand replaces it, and expand
	 * and save take their input from it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * The in-flight jobs are volatile because onStartCommand and onDestroy read and cancel them on
	 * the main thread while onHandleIntent creates them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * service instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the last value passed to setStatus; onDestroy checks it and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	public Audioplayer_1581133119_227a0b0add_PlaylistManager() {
		super("Audioplayer_1581133119_227a0b0add_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a running
		// expansion is always cancelled.
		if (status != LoadStatus.SAVING) {			
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;	
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent is queued, so a cancel takes effect at once;
		// the intent is still passed on and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static final private String ACTION_PREFIX = "com.quadenex.lagudangdutnostalgia.Audioplayer_1581133119_227a0b0add.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Broadcast actions use ACTION_PREFIX plus "broadcast.", while extras use their own prefix.
	 */
	final static private String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras: FILENAME (required).
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Extras: FILENAME, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
	 * TRACK_TYPES_RES_ID, SAVE_AFTER_EXPANDING.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Extras: FILENAME (required), MAX_AGE_MILLISECS.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PREFIX = "com.quadenex.lagudangdutnostalgia.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sends no broadcast.
		if (intent == null) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge_ms = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			Playlist resultPlaylist = null;
			// A missing or empty filename ends the request with ERROR_LOADING and no file access.
			if (filename != null && !"".equals(filename)) {
				resultPlaylist = loadPlaylist(filename, maxAge_ms);
				// Cancellation is checked only after the load returns, so a playlist read before
				// the cancel is discarded and currentPlaylist stays unchanged.
				if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null covers STALE, NOT_FOUND and ERROR_LOADING, which a failed read sets too. That
			// status is sent with the broadcast.
			if (resultPlaylist != null) {
				if (resultPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before sending, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = resultPlaylist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			// Expansion works on this snapshot, so a setCurrentPlaylist call during the build does
			// not change its source.
			Playlist loadPlaylist = currentPlaylist;
			String loadPlaylistId = null;
			Playlist expandedPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filenameToBeSaved = "";
			boolean saveAfterExpanding = false;
			if (loadPlaylist != null) {
				loadPlaylistId = loadPlaylist.id;
				filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
				titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
				filenameToBeSaved = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a missing one still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filenameToBeSaved) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadPlaylist.id);
				return;
			} else {
				if (loadPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes its id and title from the loaded playlist; album,
						// artist, genre and image are copied below, and the tracks come from the
						// four resource arrays.
						expander = new Playlist.PlaylistExpander(loadPlaylist.id, loadPlaylist.title);
						if (expander != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Reads the volatile field once so every call below goes to the same
							// expander.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.album = loadPlaylist.album;
							playlistExpander.artist = loadPlaylist.artist;
							playlistExpander.genre = loadPlaylist.genre;
							playlistExpander.imageUrl = loadPlaylist.imageUrl;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel that arrives while build runs is only noticed here, and the built playlist
			// is dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadPlaylistId);
				return;
			} 
			if (expandedPlaylist != null) {
				setStatus(LoadStatus.EXPANDED);		
				// The listener gets the expanded playlist; currentPlaylist is replaced just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
				// The save runs on the same thread after the expanded broadcast, so receivers get
				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filenameToBeSaved);
				}
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, loadPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			// Saves whatever is current; with no current playlist savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String playlistFileName = intent.getStringExtra(Audioplayer_1581133119_227a0b0add_PlaylistManager.EXTRA_FILENAME);
			Audioplayer_1581133119_227a0b0add_PlaylistManager.this.savePlaylist(playlist, playlistFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(
			String filename, 
			long maxAge_ms) {
		Playlist playlist = null;
		// A new PlaylistFile is created for each load and stored in the field, so a cancel reaches
		// the file being read right now.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the load, so file age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					boolean obsoleteFile = false;
					long playlistFileAge_ms = currentTimeMillis - 
							playlistFile.timestamp;
					// With maxAge_ms 86400000 and a file stamped two days earlier, the age is
					// 172800000, so the file is STALE; a timestamp in the future also counts as
					// stale, and a maxAge_ms of zero or less turns the check off.
					if (maxAge_ms > 0L &&
							(playlistFileAge_ms < 0L || 
							playlistFileAge_ms > maxAge_ms)) {
						obsoleteFile = true;
					}
					if (obsoleteFile) {
						setStatus(LoadStatus.STALE);
					} else {
						// load files into playlist
						playlist = playlistFile.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// makes it current.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input is rejected before the playlistFile field is replaced.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		// The save job replaces the field, and onDestroy leaves it running while the status is
		// SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastSaved(filename);
			// Returning here skips the ERROR_SAVING path below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The preferences file is named after ACTION_PREFIX without its trailing dot; readStatus opens
	 * the same file.
	 */
	final static private String STATUS_SHARED_PREFS = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length()-1);
	final private String KEY_STATUS = "STATUS";
	private void setStatus(LoadStatus s) {
		status = s;
		storeStatus(KEY_STATUS, s);
	}
	private void storeStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				STATUS_SHARED_PREFS, 
				MODE_PRIVATE);
		SharedPreferences.Editor e;
		if (prefs != null) {
			e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so the stored status is current when setStatus
				// returns.
				e.commit();
			}
		}
	}
	static LoadStatus readStatus(ContextWrapper cw) {
		LoadStatus ret = LoadStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				STATUS_SHARED_PREFS,
				MODE_PRIVATE);
		// Gives UNKNOWN when no status has been stored yet; the literal key matches KEY_STATUS.
		if (prefs != null && prefs.contains("STATUS")) {
			ret = LoadStatus.valueOf(prefs.getString(
					"STATUS", 
					LoadStatus.UNKNOWN.name()));
		}
		return ret;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == LoadStatus.EXPANDING);
	}
	/**
	 * True while a load or expansion is the last recorded step.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		return (status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING);
	}
	/**
	 * True while a save or expansion is the last recorded step.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		return (status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING);
	}
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(
				Audioplayer_1581133119_227a0b0add_PlaylistManager.ACTION_LOAD,
				null,
				c,
				Audioplayer_1581133119_227a0b0add_PlaylistManager.class);
		intent.putExtra(Audioplayer_1581133119_227a0b0add_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check, so a load started with this intent never
		// ends as STALE.
		intent.putExtra(Audioplayer_1581133119_227a0b0add_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}
	/**
	 * Expands the current playlist from the four string arrays and saves it as filename.
	 */
	static Intent createExpandIntent(Context c, String filename, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Intent intent = new Intent(ACTION_EXPAND, null, c,
				Audioplayer_1581133119_227a0b0add_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// Saving is always requested, but onHandleIntent skips it when filename is empty.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so receivers can tell a cancel from an error.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
