/*
 * Resolves an AudioItem to a playable location off the main thread. load checks cachedFile first,
 * reads the playlist with firstEntry only for playlist items without a cached file, and otherwise
 * falls back to the item's own path. Results and errors are posted through a main-looper Handler,
 * so Callback methods always run on the UI thread.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds on a worker thread what to play for an AudioItem: the cached file of a downloaded audio
 * track, the first entry of an .m3u or .pls playlist, or else the item's URL. The callback is
 * called on the main thread.
 */
public class TrackLoader {
    public interface Callback {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    /** The playlist file could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The playlist file has no entry. */
    static final int ERROR_NO_ENTRY = -3;

    private final Context context;
    private final CacheManager cacheManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(Context context, CacheManager cacheManager) {
        this.context = context.getApplicationContext();
        this.cacheManager = cacheManager;
    }

    /**
     * The downloaded file of an audio item, or null when it has none.
     */
    static String cachedFile(CacheManager cacheManager, AudioItem item) {
        // A cache entry alone is not enough: the file is also checked on disk, so an entry whose
        // file was removed falls through to the network path.
        if (cacheManager != null && item.isAudio() && cacheManager.isCached(item.path)) {
            String path = cacheManager.getFilePath(item.path);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    void load(final AudioItem item, final Callback callback) {
        new Thread(() -> {
            String path = cachedFile(cacheManager, item);
            // When cachedFile found a file, the playlist is not read, whatever the track type.
            if (path == null && AudioItem.PLAYLIST.equals(item.trackType)) {
                try {
                    path = firstEntry(item.path);
                    if (path == null) {
                        String message = context.getString(R.string.playlist_has_no_entry, item.path);
                        handler.post(() -> callback.onError(message, ERROR_NO_ENTRY));
                        return;
                    }
                } catch (IOException e) {
                    String message = context.getString(R.string.unable_to_read_playlist, item.path);
                    handler.post(() -> callback.onError(message, ERROR_UNREADABLE));
                    return;
                }
            }
            // For a playlist this is the resolved first entry; for anything else without a cached
            // file it is the item's path unchanged.
            final LoadResult result = new LoadResult(path != null ? path : item.path);
            handler.post(() -> callback.onResult(result));
        }, "TrackLoader").start();
    }

    /**
     * The first entry of an .m3u (a line that is not a # comment) or of a .pls (a FileN= line,
     * after a [playlist] header), resolved against the playlist's URL.
     */
    static String firstEntry(String playlistUrl) throws IOException {
        URL url = new URL(playlistUrl);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            boolean pls = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                } else if (pls && line.toLowerCase(Locale.US).matches("file\\d+=.+")) {
                    return new URL(url, line.substring(line.indexOf('=') + 1).trim()).toString();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    return new URL(url, line).toString();
                }
            }
        }
        // An empty file, one holding only comments, or a .pls without FileN lines ends here; load
        // turns this into ERROR_NO_ENTRY.
        return null;
    }
}
