/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap whose eviction hook starts
 * deleting the evicted item's file. Setters create missing items through obtain, while lookups
 * never add any. write turns the items into text lines in use order, and read rebuilds a map from
 * them in the same order, so a reloaded map keeps its eviction order. Status changes go to
 * statusListener and finished deletions go to deleteListener.
 */
package com.quadenex.lagudangdutnostalgia;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI, at most maxEntries of them. Using an item makes it the newest; when an item
 * is added past the limit the least recently used one leaves the map and its file is deleted.
 * The map is used from the main thread and from the cache services' worker threads, hence the
 * locking.
 */
public class AudioCacheMap {
    /**
     * Called from the FileDeleteTask callback once the file deletion for an evicted item has
     * finished; deleted is the flag that task passes back.
     */
    public interface MapDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * A map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before each call, so another thread clearing them
     * between the test and the call cannot cause a null call.
     */
    public volatile CacheStatusListener statusListener;
    public volatile MapDeleteListener deleteListener;

    private final int maxEntries;
    private final String cachePath;
    /**
     * Access-ordered: get and put move a key to the end, so iteration runs from the least to the
     * most recently used item, while containsKey does not count as use.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, MapDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The app's own folder on external storage, which needs no context and no permission.
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. For example, with maxEntries 2, adding a
                // third key makes size 3, so the eldest entry is removed and its file is deleted.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Called under the map's lock from removeEldestEntry; the deletion itself is handed to
     * FileDeleteTask, and the listener is called from that task's callback.
     */
    private void deleteFile(final String fromUri, CacheItem item) {
        // An item that never got a file name has no file to delete, and a file that does not exist
        // gets no task and no callback.
        if (item.filename.length() > 0) {
            final String path = new File(cachePath, item.filename).getPath();
            if (new File(path).exists()) {
                new FileDeleteTask(deleted -> {
                    MapDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(fromUri, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Returns the existing item or adds a new one. Every setter goes through it, so setting a
     * value on an unknown URI adds that URI and may evict the eldest item.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public String getCachePath() {
        return cachePath;
    }

    public synchronized boolean isLoaded(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.completed;
    }

    /**
     * A lookup here marks the item as recently used; an unknown URI gets CacheItem.empty() and is
     * not added.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The listener runs outside the lock and only when the status really changes, so setting the
     * same status twice notifies only once.
     */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setCompleted(String fromUri, boolean completed) {
        obtain(fromUri).completed = completed;
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    /**
     * These are two separately locked steps, so another thread can see the new size together with
     * the old status.
     */
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    public synchronized void setFilename(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    /**
     * The item's file under the cache path, or "" while it has no file name.
     */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.filename.length() > 0 ? new File(cachePath, item.filename).getPath() : "";
    }

    /**
     * Where UrlDownloader writes the file until the download is complete.
     */
    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * A name for the URI's file that keeps the URI's extension, e.g. "1a2b3c.mp3".
     */
    public String createFilename(String fromUri) {
        // For example, a guessed name "song.mp3" has its last dot at index 4 and keeps ".mp3"; a
        // guessed name without a dot gives the bare hex hash.
        String guessed = URLUtil.guessFileName(fromUri, null, null);
        int dot = guessed.lastIndexOf('.');
        return Integer.toHexString(fromUri.hashCode()) + (dot >= 0 ? guessed.substring(dot) : "");
    }

    /**
     * Adds the other map's items that this one lacks, and its downloaded items where this one's
     * are not.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The copied entries refer to the other map's CacheItem objects, so a merged item
                // is shared by both maps. The puts follow the other map's use order and can evict
                // this map's eldest items.
                if (mine == null || (entry.getValue().completed && !mine.completed)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The cache file format: one line per item, oldest first, holding URI, file name, size and
     * whether the download completed, separated by tabs.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // The charset is fixed to UTF-8 so that read decodes the same bytes; the writer is flushed
        // but not closed, which leaves the stream to the caller.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.size + "\t" + item.completed + "\n");
        }
        writer.flush();
    }

    /**
     * Reads a map written by write. Downloads do not outlive the process, so an item is either
     * DOWNLOADED or READY.
     */
    public static AudioCacheMap read(InputStream in, int maxEntries) throws IOException {
        // Loaded maps start without listeners. A file with more lines than maxEntries loses its
        // oldest lines through eviction, which also deletes their files.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so a line with the URI, an empty file
            // name, "0" and "false" still splits into four fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Not a cache map line: " + line);
            }
            // A repeated URI reuses its item, so the values of the later line win.
            CacheItem item = map.obtain(fields[0]);
            item.filename = fields[1];
            try {
                item.size = Integer.parseInt(fields[2]);
            } catch (NumberFormatException e) {
                throw new IOException("Not a cache map line: " + line, e);
            }
            item.completed = Boolean.parseBoolean(fields[3]);
            item.status = item.completed ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
        }
        return map;
    }
}
