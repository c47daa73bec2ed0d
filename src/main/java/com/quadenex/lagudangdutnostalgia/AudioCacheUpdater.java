/*
 * Handles each request on the worker thread. The map is taken from AudioCacheService's registry,
 * or else read from the file, or else started empty when the file does not exist. The item under
 * KEY is then marked as downloaded, with the last segment of PATH as its file name, and the whole
 * map is written back over the file. Any other read or write failure ends in ERROR.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has active, and in its registered map if there is one. The SAVED
 * or ERROR reply carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.KEY");
        String path = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.PATH");
        String reply = "com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in, AudioCacheService.getMaxEntries());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds just this item.
                    map = new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
                }
            }
            // The file name and the completed flag are set before setStatus, so a status listener
            // that is told DOWNLOADED finds both already in place.
            map.setFilename(key, new File(path).getName());
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            reply = "com.quadenex.lagudangdutnostalgia.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets back the file name, KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
