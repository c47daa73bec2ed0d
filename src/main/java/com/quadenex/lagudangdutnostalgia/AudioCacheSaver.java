/*
 * Handles each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService has registered under the file name and writes it over the private app file of
 * that name. Meanwhile the service runs in the foreground with the notification that
 * showForeground builds. One local broadcast always follows, even when no map was registered.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name, and replies
 * SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate, so startForeground runs once per service instance, before the
        // first intent is handled.
        showForeground(this);
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so each shows
     * the "audio_cache" notification while it works.
     */
    static void showForeground(Service service) {
        // The builder's second argument is the notification channel id; both services show the
        // same saving title.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String reply = "com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.SAVED";
        // With no registered map, the file is left untouched rather than emptied.
        if (map == null) {
            reply = "com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.ERROR";
        } else {
            // MODE_PRIVATE replaces the file's content. write holds the map's lock, so the lines
            // form one consistent snapshot.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                reply = "com.quadenex.lagudangdutnostalgia.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quadenex.lagudangdutnostalgia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
