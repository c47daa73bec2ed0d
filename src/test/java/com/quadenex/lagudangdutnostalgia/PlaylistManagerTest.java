/*
 * Drives playlist manager services directly on the test thread and checks what they report. Each
 * handled intent is judged by the actions and EXTRA_STATUS values of the local broadcasts it
 * sends, and by the status the manager stores in its preferences. setUp clears the shared
 * broadcast manager and the static current playlist before building a fresh service, so a
 * broadcast or playlist left over from one test cannot reach the next. Only onCreate runs on each
 * service: work is started by calling onHandleIntent or onStartCommand directly, and handle then
 * drains the main looper so the queued broadcasts get delivered.
 */
package com.quadenex.lagudangdutnostalgia;

import static com.quadenex.lagudangdutnostalgia.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager of player 048513e792 as its player drives it, the stale check of
 * 66c7785f6a, whose constants are public, and the failed read and cancelled expand of two others.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every broadcast action is this prefix plus a short name such as "PLAYLIST_SAVED". actions()
     * keeps only the text after the last dot, which is why the tests compare against the bare
     * names.
     */
    private static final String BROADCAST = Audioplayer_1581133120_048513e792_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * The same name is used for loading, for saving the expanded playlist, and for the file
     * written with openFileOutput, so all of them refer to one file among the manager's private
     * files.
     */
    private static final String FILE = "048513e792.playlist";

    private Audioplayer_1581133120_048513e792_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // The reset has to come before record below, so that the receiver is registered on a fresh
        // instance bound to this test's application.
        resetLocalBroadcasts();
        // The current playlist is static and outlives each test, so it is cleared here; otherwise
        // a load could see a playlist left over from an earlier test.
        Audioplayer_1581133120_048513e792_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audioplayer_1581133120_048513e792_PlaylistManager.class).create().get();
        // The list fills up in delivery order as handle() drains the looper, and status(index)
        // reads from it by that same order.
        broadcasts = record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private void handle(Intent intent) {
        // onHandleIntent runs synchronously on this thread, but its local broadcasts are delivered
        // only once the main looper is idled.
        manager.onHandleIntent(intent);
        idle();
    }

    private String status(int index) {
        return broadcasts.get(index).getStringExtra(Audioplayer_1581133120_048513e792_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * The stub supplies the playlist header (id, title, artist, album, genre, image), and the
     * expand intent names four parallel array resources. The expected lines in the first test show
     * track i taking its path, title, description and type from entry i of each array.
     */
    private Intent expand() {
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander("048513e792", "Dangdut Populer");
        stub.artist = "Various";
        stub.album = "Dangdut Populer";
        stub.genre = "Dangdut";
        stub.imageUrl = "android.resource://art";
        Audioplayer_1581133120_048513e792_PlaylistManager.setCurrentPlaylist(stub.build());
        return Audioplayer_1581133120_048513e792_PlaylistManager.createExpandIntent(RuntimeEnvironment.getApplication(), FILE,
                R.array.audioplayer_1581133120_048513e792_files, R.array.audioplayer_1581133120_048513e792_titles,
                R.array.audioplayer_1581133120_048513e792_descriptions, R.array.audioplayer_1581133120_048513e792_track_types);
    }

    /**
     * The first line is the header joined with "|" and each later line is one track, so comparing
     * two results compares every field and the track order.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> lines = new ArrayList<>();
        lines.add(playlist.id + "|" + playlist.title + "|" + playlist.artist + "|" + playlist.album + "|"
                + playlist.genre + "|" + playlist.imageUrl);
        for (AudioItem track : playlist.tracks) {
            lines.add(track.title + "|" + track.description + "|" + track.path + "|" + track.trackType);
        }
        return lines;
    }

    @Test
    public void missingFileIsExpandedSavedAndLoadedBack() {
        // No file exists yet, so the load reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
        handle(Audioplayer_1581133120_048513e792_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("NOT_FOUND", status(0));

        // Expanding broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so the expanded playlist
        // now sits in FILE for the load below.
        handle(expand());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = Audioplayer_1581133120_048513e792_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("048513e792|Dangdut Populer|Various|Dangdut Populer|Dangdut|android.resource://art",
                "Dangdut Populer 1|Lagu pertama|http://localhost:8765/lagu1.wav|audio",
                "Dangdut Populer 2|Lagu kedua|http://localhost:8765/lagu2.wav|audio",
                "Radio Dangdut Populer|Siaran langsung|http://localhost:8765/radio.wav|stream",
                "Pilihan Dangdut Populer|Daftar putar pilihan|http://localhost:8765/pilihan.m3u|playlist"),
                describe(expanded));

        // The in-memory playlist is cleared so that the next load has to rebuild it from the saved
        // file.
        Audioplayer_1581133120_048513e792_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1581133120_048513e792_PlaylistManager.createLoadIntent(manager, FILE));
        // Index 3 is the fourth broadcast, coming after NOT_LOADED, EXPANDED and SAVED.
        assertEquals("PLAYLIST_LOADED", actions(broadcasts).get(3));
        assertEquals(describe(expanded), describe(Audioplayer_1581133120_048513e792_PlaylistManager.getCurrentPlaylist()));
        assertEquals(LoadStatus.FRESH, Audioplayer_1581133120_048513e792_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aCancelledManagerReportsCancelledWork() {
        // The CANCEL action goes through onStartCommand (flags 0, startId 1) rather than
        // onHandleIntent. Sent before any work, it makes both requests that follow report
        // cancellation.
        manager.onStartCommand(new Intent(Audioplayer_1581133120_048513e792_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        handle(expand());
        handle(Audioplayer_1581133120_048513e792_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals("CANCELLED_EXPANDING", status(0));
        // Only the first and the last broadcast are checked, because the number of broadcasts in
        // between is not fixed by this test.
        assertEquals("CANCELLED_LOADING", status(broadcasts.size() - 1));
        assertFalse(actions(broadcasts).contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aCancelledFileStopsLoading() throws Exception {
        // Expanding first writes FILE, so the file exists and the outcome below comes from the
        // CANCELLED state set before load, not from a missing file.
        handle(expand());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        file.load(manager, FILE);
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(manager));
    }

    @Test
    public void anUnreadableFileIsALoadingError() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The text cannot be parsed as a playlist, so the load
        // fails while reading rather than finding no file.
        try (OutputStream out = manager.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes());
        }
        handle(Audioplayer_1581133120_048513e792_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("ERROR_LOADING", status(0));
        assertEquals(LoadStatus.ERROR_LOADING, Audioplayer_1581133120_048513e792_PlaylistManager.readStatus(manager));

        // A second manager class asked for the same file name is expected to store ERROR_LOADING
        // too. It reports through getStatus instead of readStatus.
        Audioplayer_1581133119_e1ee052f40_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1581133119_e1ee052f40_PlaylistManager.class).create().get();
        other.onHandleIntent(Audioplayer_1581133119_e1ee052f40_PlaylistManager.createLoadIntent(other, FILE));
        assertEquals(LoadStatus.ERROR_LOADING, Audioplayer_1581133119_e1ee052f40_PlaylistManager.getStatus(other));
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() {
        Audioplayer_1581133119_50d4436d42_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1581133119_50d4436d42_PlaylistManager.class).create().get();
        // Only BROADCAST_ERROR is recorded, so a size of 1 means exactly one error broadcast;
        // other actions are not counted.
        List<Intent> errors = record(Audioplayer_1581133119_50d4436d42_PlaylistManager.BROADCAST_ERROR);
        Audioplayer_1581133119_50d4436d42_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("50d4436d42", "Lawas").build());
        other.onStartCommand(new Intent(Audioplayer_1581133119_50d4436d42_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        other.onHandleIntent(Audioplayer_1581133119_50d4436d42_PlaylistManager.createExpandIntent(other, "50d4436d42.playlist",
                R.array.audioplayer_1581133119_50d4436d42_files, R.array.audioplayer_1581133119_50d4436d42_titles,
                R.array.audioplayer_1581133119_50d4436d42_descriptions, R.array.audioplayer_1581133119_50d4436d42_track_types));
        idle();
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(Audioplayer_1581133119_50d4436d42_PlaylistManager.EXTRA_STATUS));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audioplayer_1581133119_50d4436d42_PlaylistManager.getStatus(other));
    }

    @Test
    public void theStoredStatusAnswersTheStaticQuestions() {
        // The status is stored as the name of a state under the string key "STATUS". When nothing
        // has been stored yet, readStatus gives UNKNOWN.
        SharedPreferences prefs = manager.getSharedPreferences(Audioplayer_1581133120_048513e792_PlaylistManager.PREFERENCES, 0);
        assertEquals(LoadStatus.UNKNOWN, Audioplayer_1581133120_048513e792_PlaylistManager.readStatus(manager));
        // commit() writes synchronously, so the static queries right after it read the new value.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1581133120_048513e792_PlaylistManager.isExpanding(manager));
        assertTrue(Audioplayer_1581133120_048513e792_PlaylistManager.isLoadingOrExpanding(manager));
        assertTrue(Audioplayer_1581133120_048513e792_PlaylistManager.isSavingOrExpanding(manager));
        // LOADING counts as loading-or-expanding but not as saving-or-expanding; SAVED below
        // counts for neither.
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audioplayer_1581133120_048513e792_PlaylistManager.isLoadingOrExpanding(manager));
        assertFalse(Audioplayer_1581133120_048513e792_PlaylistManager.isSavingOrExpanding(manager));
        prefs.edit().putString("STATUS", "SAVED").commit();
        assertFalse(Audioplayer_1581133120_048513e792_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void anOldFileIsStaleWhenAMaximumAgeIsGiven() throws Exception {
        Audioplayer_1581133120_66c7785f6a_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1581133120_66c7785f6a_PlaylistManager.class).create().get();
        List<Intent> notLoaded = record(Audioplayer_1581133120_66c7785f6a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        Audioplayer_1581133120_66c7785f6a_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("66c7785f6a", "Kenangan").build());
        // ACTION_SAVE with EXTRA_FILENAME writes the current playlist to "old.playlist", which the
        // load below reads back.
        other.onHandleIntent(new Intent(Audioplayer_1581133120_66c7785f6a_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_FILENAME, "old.playlist"));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given to the load, so it is
        // reported as STALE and not loaded.
        Thread.sleep(5);
        other.onHandleIntent(Audioplayer_1581133120_66c7785f6a_PlaylistManager.createLoadIntent(other, "old.playlist")
                .putExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        idle();
        assertEquals("STALE", notLoaded.get(0).getStringExtra(Audioplayer_1581133120_66c7785f6a_PlaylistManager.EXTRA_STATUS));
    }
}
