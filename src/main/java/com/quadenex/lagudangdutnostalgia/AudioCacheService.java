/*
 * Keeps a bounded map of cached audio entries for the active cache file and hands the slow work
 * (downloading, saving, loading, recording downloads into other cache files) to separate services,
 * following their progress through local broadcasts. The receivers registered in onCreate update
 * entry states, a set of pending URIs and a download counter, then re-announce results as
 * AudioCache broadcasts. The counter drives the foreground notification: each queued download
 * raises it, each tracked end lowers it, and reaching zero saves changes and leaves the
 * foreground. Maps are shared across instances through a static registry keyed by cache file name.
 * A finished save can start a queued load.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager; the public accessors near the end pass through to the active map and
 * return an empty value or false once onDestroy has dropped it.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Raised by showForeground for each queued download and lowered by every tracked end event,
     * clamped at zero; at zero the cache is persisted and the foreground notification removed.
     */
    private int activeDownloads;
    /**
     * Used to create the channel and to post progress updates under the foreground notification's
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * URIs with downloads in flight. addPending creates it lazily and each removal path sets it
     * back to null once empty, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    // Broadcast support
    LocalBroadcastManager broadcastManager;
    /**
     * The receiver fields are non-null exactly while registered: onCreate registers only when
     * null, and onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Static, so maps outlive a service instance; created lazily as a ConcurrentHashMap by
     * registerMap, and startSave registers each map under its file name before the saver starts.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Map for currentFilename. activateCache or a merge replaces it, and it is null after
     * onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * Name of the active cache file; an empty name makes persistIfChanged and startSave do
     * nothing.
     */
    private String currentFilename;
    /**
     * Non-empty while a save is outstanding; startSave refuses a second save of the same name, and
     * saver replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * Non-empty while a load is outstanding; startLoad refuses the same name again, and loader
     * replies are matched against it.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save ends; startLoad and a matching LOADED reply clear it.
     */
    private String queuedFilename;
    /**
     * Set when a save finishes; isModified compares lastSaveTime against it.
     */
    private long lastLoadTime;
    /**
     * Set on every entry status change and on each load, so isModified turns true until the next
     * finished save.
     */
    private long lastSaveTime;

    /**
     * Extra listener that cacheStatusListener forwards each status change to when it is not null.
     */
    private CacheStatusListener statusListener;
    
    /**
     * Entry limit passed to every AudioCacheMap this service creates.
     */
    static int getMaxEntries() {
		return 1024;
	}
    
    /**
     * Field initializers run before this body, so mapDeleteListener is already set here. The
     * status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
		currentFilename = "";
		queuedFilename = "";
		cache = new AudioCacheMap(getMaxEntries(), mapDeleteListener);
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is built for each bind, wrapping this instance so clients can call the
		// public methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from API 26 on; the id "audio_cache" must match the one in
		// getNotificationBuilder or the notifications have no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			// Low importance with no badge, lights or vibration, hidden on the lock screen, so
			// progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A fresh map replaces a missing one or the shared EMPTY instance, so the listener below
		// is never attached to that shared object.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getMaxEntries(), mapDeleteListener);
		}
		// Without this, entry status changes would produce no STATUS_CHANGE broadcasts and would
		// not mark the cache as modified.
		cache.statusListener = cacheStatusListener;

		// Each filter lists the actions its receiver handles. Intents with no category or the
		// default one match, because every filter category is CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {	// listen for download broadcasts ...
		    IntentFilter filter = new IntentFilter("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {	// listen for save broadcasts ...
            IntentFilter filter = new IntentFilter("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver resets the saving name, so no earlier name blocks a new
                // save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {	// listen for load broadcasts ...
            IntentFilter filter = new IntentFilter("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {	// listen for update broadcasts ...
            IntentFilter filter = new IntentFilter("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.START")) {
		    ;
		}
		else if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
			// An empty or missing name falls back to the active file. For example, with no extra
			// and currentFilename "a", "a" is saved; if both are empty, startSave returns without
			// saving.
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save happens only when a status change came after the
			// last finished save.
			if (!intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.ONLY_IF_CHANGED", false) || isModified()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoad(filename);
		}
		else if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.SET_ITEM")) {
		    ;
		}
		else if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY", false);
			// The autoplay intent may be absent; enqueueDownload copies it into the download
			// request only when present.
			PendingIntent pendingIntent = intent.getParcelableExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.quadenex.lagudangdutnostalgia.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {

        // Receivers are unregistered first, so no late reply can act on the map being dropped
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// This must run while cache is still set, because startSave passes the map to the saver
		// and the registry.
		persistIfChanged();
		if (cache != null) {
			// Listeners are detached because the map can stay reachable through the static
			// registry after this instance is gone.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	private void showForeground(Notification notification) {
		// Each call raises the counter and reposts the same notification id, so all downloads
		// share one foreground notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/*package*/ void broadcastDownloaded(String fromUri, String toPath) {
        // DOWNLOADED carries both the source URI and the local path; broadcastAlreadyCached sends
        // the same extras under a different action.
        Intent intent = new Intent();
        intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastLoaded(String filename) {
        // Sent after a load or merge has made the named map active.
        Intent intent = new Intent();
        intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		// Attached to every map the service activates. It turns each file deletion the map reports
		// into a DELETED broadcast, or into an ERROR naming the URI and path.
		@Override
		public void onFileDeleted(final String fromUri, final String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, path);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	void broadcastDeleted(final String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ void broadcastError() {
		Intent intent = new Intent();
		// A generic error with an empty FILE extra, used when no message or file is known.
		intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/*package*/ void broadcastErrorMessage(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Acts only on replies for the outstanding save. Every outcome clears savingFilename and then
     * starts any queued load, so a queued load waits for the save whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saved = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                if (saved != null && saved.equals(savingFilename)) {
                    // Recording the save time makes isModified false until a later status change
                    // moves lastSaveTime past it.
                    lastLoadTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", saved);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of reply. MERGE_AND_DELETE marks a load requested by mergeAndDelete, which
     * folds another file into the active cache; otherwise the reply finishes a normal load of the
     * active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                boolean merged = false;
                if (loaded != null && loaded.length() > 0) {
                    boolean mergeAndClear = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE", false);
                    if (mergeAndClear) {
                        // Merge path. For example, with "a" active and mergeAndDelete("b"), the
                        // map registered as "b" absorbs the entries of "a", becomes the active map
                        // under "a", file "b" is deleted, notfound_b is stored, and "b" leaves the
                        // registry.
                        if (loaded.length() > 0 && !loaded.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.findMap(loaded);
                            // With no map registered under the loaded name, nothing is merged and
                            // no LOADED broadcast goes out.
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                AudioCacheService.registerMap(currentFilename, cache);
                                File file = getFileStreamPath(loaded);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is ignored; the name is marked not found
                                    // below either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Recorded so that mergeAndDelete never asks for this file again.
                                markNotFound(AudioCacheService.this, loaded);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(loaded);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Merging changed the active map, so it counts as modified until
                            // saved.
                            lastSaveTime = System.currentTimeMillis();
                            broadcastLoaded(loaded);
                        }
                    }
                    else {
                        // Only a reply for the active file is applied. loadingFilename still
                        // equals the name during activateCache, so if no map is registered, the
                        // startLoad inside it returns at once instead of loading again.
                        if (loaded.equals(currentFilename)) {
                            activateCache(loaded, true);
                            if (loaded.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastSaveTime = System.currentTimeMillis();
                            broadcastLoaded(loaded);
                            // Cleared last, after activation and the LOADED broadcast.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                boolean mergeAndClear = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so it is not requested again, with no error
                // broadcast; a missing file for the current load reports an error instead.
                if (mergeAndClear) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
                boolean mergeAndClear = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the current load's error is
                // reported.
                if (!mergeAndClear && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a finished download into a cache file
     * other than the active one. SAVED plays the item if asked and reports the download, and every
     * end lowers the counter only for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                                ; // do nothing
                            }
                        }
                    }
                    // The counter is lowered only for URIs this instance queued, so replies for
                    // downloads it never counted cannot push it down.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra is the cache file that was active when the download was
     * queued (see enqueueDownload). isCurrent means the reply belongs to the active cache; replies
     * for other files update the map only when it already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry as downloading and adds it to the pending set; a set ignores
                    // duplicates, so repeated DOWNLOADING events add it only once.
                    if (isCurrent || cache.isLoaded(fromUri)) {
                        String path = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
			if ("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isLoaded(fromUri)) {
					    String path = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH");
						// The entry is marked complete before its status changes, so listeners
						// reacting to DOWNLOADED see it complete.
						cache.setCompleted(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY", false);
						// A download for another named cache file is played and reported by the
						// updater's SAVED reply below, so it is not done twice.
						boolean updaterReports = !isCurrent && filename != null && filename.length() > 0;
						if (autoplay && !updaterReports) {
                            PendingIntent pending = intent.getParcelableExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    ; // do nothing
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false.
                        boolean pending = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (!updaterReports) {
                            broadcastDownloaded(fromUri, path);
                        }
                        if (pending) {
                            // For example, two downloads queued for the active cache raise the
                            // counter to 2; the first DOWNLOADED lowers it to 1, and the second
                            // reaches 0, saves and stops the foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
					// download was not for the current cache file
					if (!isCurrent) {
					    String path = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, the autoplay flag and intent
                                // among them, then the three extras the updater needs are set
                                // explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.KEY", fromUri);
                            updateIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
					}
				}
			}
			else if ("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isLoaded(fromUri)) {
					    long progress = intent.getLongExtra("com.quadenex.lagudangdutnostalgia.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.quadenex.lagudangdutnostalgia.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH");
						// Keeps the text after the last '/', or else after the last '\\'. For
						// example "/x/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3",
						// and "song.mp3" stays as it is.
						String filePart = "";
						if (toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							if (pos >= 0) {
								filePart = toPath.substring(pos + 1);
							}
							else {
								filePart = toPath;
							}
						}
						// The shared builder is changed and rebuilt; byte counts are cast to int
						// for the progress bar.
						Notification notification = getNotificationBuilder()
								.setContentText(filePart)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Posting under the foreground notification's id replaces that
						// notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isLoaded(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// The CANCELLED status is recorded for any URI the map holds, but the
						// counter is lowered only for tracked downloads.
						if (!(isCurrent || isPending(fromUri))) {
							return;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isLoaded(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on together with the URI;
						// without one, the generic error is sent.
						if (message != null && message.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.ERROR_MESSAGE", message);
							broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}
						if (!(isCurrent || isPending(fromUri))) {
							return;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Saves under the active file name only after a status change that followed the last finished
	 * save; an empty name is ignored by startSave.
	 */
	private void persistIfChanged() {
		if (isModified()) {
			startSave(currentFilename, cache);
		}
	}

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Returns without saving when the name is empty, the map is null, or a save of the same name
     * is outstanding. The map is registered under the name first, so findMap resolves the name to
     * the map being saved; the saver runs as a foreground service.
     */
    private void startSave(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, map);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips an empty name or a load already outstanding for that name. It uses startService,
     * unlike startSave, and clears the queued name when it matches.
     */
    final void startLoad(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * A null map removes the name; an empty or null name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND = "notfound_";

    /**
     * Static so it can run with any Context; the flag is stored under "notfound_" plus the name,
     * and apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must be non-null; an empty name is never reported as not found.
     */
    private boolean isNotFound(String filename) {
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(NOT_FOUND + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Asks the loader for another file, to be merged into the active cache and deleted. Names
     * flagged not found and the active name are skipped; the result arrives as a LOADED,
     * FILE_NOT_FOUND or ERROR reply with MERGE_AND_DELETE set.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 &&  !isNotFound(filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
            intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /**
     * A registered map is reused with this service's listeners, and current entries are merged
     * into it when bMerge is true. Otherwise a fresh map is registered and its load started.
     * Either way the name becomes current.
     */
    private void activateCache(String filename, boolean bMerge) {

        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(getMaxEntries(), mapDeleteListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.registerMap(filename, cache);
            startLoad(filename);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;
            if (bMerge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * A name equal to the current one changes nothing. With no current name, the new file is
     * activated with a merge, so entries gathered so far carry over. Otherwise the current map is
     * registered and saved, then the new file is activated without a merge. An empty name is
     * ignored; when cache is null, the file is activated directly.
     */
    public final void switchCache(String filename) {
	    if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    activateCache(filename, true);
                    return;
                }
                AudioCacheService.registerMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            activateCache(filename, false);
        }
	}

	/**
	 * True when a status change or load happened after the last finished save.
	 */
	private boolean isModified() {
		return lastSaveTime > lastLoadTime;
	}

	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/*package*/ boolean isPending(String fromUri) {
		// A null URI or an absent set counts as not pending.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	
	/**
	 * Built once and then reused for every download and progress notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

    public final boolean download(String fromUri) {
        // Queues without overwrite, autoplay or an autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

	private NotificationCompat.Builder getNotificationBuilder() {
		// Uses the channel id created in onCreate. Callers set the content text and progress on
		// this shared builder before each build.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file on disk, or was just
	 * queued. Returns false when there is no cache, the URI is empty, or the network is
	 * unavailable.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {

        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite set, this shortcut is skipped and a new download is queued even for a
        // cached entry.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);
            // When the entry is cached but its file is gone, the method goes on to download it
            // again.
            if (file.exists()) {
                // no need to download - already there
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }
        // Offline requests return false without touching the entry's status.
        if (NetworkUtil.isAvailable()) {
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cache.getCachePath());
            cacheDir.mkdirs();
            // assign the item's file name
            String filename = cache.createFilename(fromUri);
            cache.setFilename(fromUri, filename);
            // start actual download
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TO_PATH", cache.getFilePath(fromUri));
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY", autoplay);
            // The active file name is recorded so replies can be matched to this cache, or
            // forwarded to the updater if the active file has changed by then.
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) {
                downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.AUTOPLAY_INTENT", intent);
            }
            downloadIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.OVERWRITE", false);
            // reject HTML responses
            ArrayList<String> mimeTypes = new ArrayList<>();
            // The downloader receives the content types it must refuse.
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.quadenex.lagudangdutnostalgia.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            // Only a queued download raises the counter, which its end lowers again.
            notificationBuilder = getNotificationBuilder();
            Notification notification = notificationBuilder
                    .setContentText("")
                    .build();
            // The service enters the foreground before the download starts, and the URI is marked
            // pending so repeat requests return true at once.
            showForeground(notification);
            startService(downloadIntent);
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Sends a cancel only for a queued or downloading entry; the outcome arrives later as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.quadenex.lagudangdutnostalgia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.quadenex.lagudangdutnostalgia.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true once a deletion has started or the entry has been reset, and also when the
     * entry has no path. Returns false with no map, an empty URI, no network, or an uncached
     * entry.
     */
    public final boolean deleteCache(final String fromUri) {

        if (cache == null) {
			return false;
		}
		if (fromUri == null || fromUri.length() <= 0) {
			return false;
		}
        if (NetworkUtil.isAvailable()) {
            if (!cache.isCached(fromUri)) {
                return false;
            }
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is kept for the callback, which may run after onDestroy drops cache.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // On success the entry is reset to incomplete and READY, so a later
                            // enqueueDownload fetches it again.
                            if (success) {
                                map.setCompleted(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // With the file already gone, the entry is reset at once and no broadcast is
                    // sent.
                    cache.setCompleted(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
		return false;
	}

    /**
     * Each status change from the active map moves lastSaveTime forward, which marks the cache
     * modified. It then broadcasts the status name with the URI and passes the change to
     * statusListener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastSaveTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quadenex.lagudangdutnostalgia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.STATUS", status.name());
            intent.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * These accessors pass through to the active map, returning "", false or CacheItem.empty()
     * after onDestroy has dropped it; the setters do nothing then.
     */
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isLoaded(String fromUri) {
        return cache != null ? cache.isLoaded(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final void setCompleted(String fromUri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fromUri, completed);
        }
    }

    public final void setSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

}
