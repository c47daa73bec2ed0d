/*
 * Runs each load request on the IntentService worker thread. It opens the named private app file,
 * parses it with AudioCacheMap.read capped at AudioCacheService's entry limit, and registers the
 * result. It then always sends one local broadcast whose action tells the outcome. A missing file,
 * a failed read or a malformed line all leave the registered maps untouched.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME, registers its map with AudioCacheService under that name,
 * and replies LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the MERGE_AND_DELETE flag of
 * the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
        String reply;
        // The map is registered only after the whole file has parsed; try-with-resources closes
        // the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(in, AudioCacheService.getMaxEntries()));
            reply = "com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            reply = "com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "com.quadenex.lagudangdutnostalgia.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, defaulting to false, for the receiver to act on.
        broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quadenex.lagudangdutnostalgia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
