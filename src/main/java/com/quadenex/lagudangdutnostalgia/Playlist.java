/*
 * Defines an immutable playlist value and two helpers that produce it. PlaylistExpander builds one
 * from parallel string arrays. PlaylistFile writes one to a private app file as JSON with a save
 * timestamp, and reads it back through load followed by toPlaylist. Both helpers keep their cancel
 * state in volatile fields, so another thread can stop them partway; a cancelled expansion builds
 * null.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. A stub has no tracks yet; a PlaylistExpander
 * makes the full playlist from string arrays, and a PlaylistFile saves it and loads it back.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String imageUrl;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String artist, String album, String genre, String imageUrl,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.imageUrl = imageUrl;
        // Only an unmodifiable view is stored, so build and toPlaylist each pass a new list that
        // nothing else holds.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A playlist saved in the app's files as JSON, with the time it was saved. A manager may set
     * state to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by the read loop; finish never
         * overwrites CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Holds the System.currentTimeMillis value from save, or the stored value after a
         * successful parse; it is zero until then.
         */
        public long timestamp;
        /**
         * Only the one-argument constructor sets this, and save reads it.
         */
        private Playlist playlist;
        /**
         * Set once the file content parses as JSON, and kept so that toPlaylist can build the
         * playlist afterwards.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Refuses to run once the state is CANCELLED; any other state, including DONE or FAILED,
         * moves to RUNNING, so an instance can be run again.
         */
        private boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * A cancel that arrived during the work wins over the outcome, leaving the state
         * CANCELLED.
         */
        private void finish(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, unreadable content leaves
         * the file failed, and a cancel stops the read.
         */
        public void load(Context context, String filename) throws IOException {
            // A load that was cancelled before it started returns without opening the file.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole file is buffered before parsing. Any open or read error, a missing file
            // included, sets FAILED before the exception is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 8192-byte chunk; returning here skips the parse, so this
                    // call assigns no json.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                // Decoded as UTF-8 to match save. json is assigned before the timestamp is read,
                // so a file with no timestamp leaves json set but the state FAILED, which
                // toPlaylist checks.
                json = new JSONObject(content.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) {
            // Returns null both when nothing was parsed and when the load failed after json was
            // assigned.
            if (json == null || hasFailed()) {
                return null;
            }
            try {
                // tracks and id are required, and if either is missing control goes to the catch;
                // every other field falls back to an empty string through optString.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("title"), item.optString("description"),
                            item.optString("path"), item.optString("trackType")));
                }
                return new Playlist(json.getString("id"), json.optString("title"), json.optString("artist"),
                        json.optString("album"), json.optString("genre"), json.optString("imageUrl"), tracks);
            } catch (JSONException e) {
                e.printStackTrace();
                // Sets FAILED directly instead of through finish, so it replaces CANCELLED as
                // well, and any later call returns null at the first check.
                state = LoadState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // A save runs even when the state is CANCELLED: start only moves other states to
            // RUNNING, and finish then leaves CANCELLED in place.
            start();
            // MODE_PRIVATE replaces any existing file of that name with the new content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("description", track.description)
                            .put("path", track.path).put("trackType", track.trackType));
                }
                // The timestamp is taken just before serialising, so the stored value and the
                // field hold the same number.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("artist", playlist.artist).put("album", playlist.album)
                        .put("genre", playlist.genre).put("imageUrl", playlist.imageUrl).put("tracks", items);
                // The JSON is written in one call as UTF-8; an IOException from opening or writing
                // is not caught here and reaches the caller.
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Makes a playlist from the stub's id, title and metadata and the tracks of four parallel
     * string arrays. cancel may come from another thread.
     */
    public static class PlaylistExpander {
        public final String id;
        /**
         * The fields other than id are public and mutable so the caller can fill them in before
         * build, which copies whatever values are set at that moment.
         */
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The three flags are volatile and only ever go from false to true, so isPending and
         * isRunning can be polled from another thread.
         */
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each call appends to the tracks. The loop length comes from files, and the cancel check
         * stops it between entries. Example: with three files and two titles, the third track gets
         * an empty title.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * A shorter parallel array is padded with empty strings, and entries past the length of
         * files are ignored.
         */
        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * The playlist, or null when cancelled.
         */
        public Playlist build() {
            built = true;
            // The tracks are copied into a new list, so later addTracks calls do not change a
            // playlist that was already built.
            return cancelled ? null : new Playlist(id, title, artist, album, genre, imageUrl, new ArrayList<>(tracks));
        }

        public void cancel() {
            // Only sets the flag: addTracks stops before its next entry, and build returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means nothing has run yet, and running means addTracks has begun but build
            // has not; neither holds once the expander is cancelled.
            return !started && !built && !cancelled;
        }

        public boolean isRunning() {
            return started && !built && !cancelled;
        }
    }
}
