/*
 * Drives the eight player activities through Robolectric against a local HttpServer on a fixed
 * port, with real AudioService and AudioCacheService instances answering every bind. start builds
 * a player and runs its _PlaylistManager by hand. Tests then tap tracks, click the player's
 * buttons and run FileDownloader, AudioCacheSaver and AudioCacheUpdater themselves, asserting on
 * the list, the status line, dialogs, toasts and the service's current source. Each test builds
 * its services and server fresh, and each player's cache map is cleared from the static registry
 * first.
 */
package com.quadenex.lagudangdutnostalgia;

import static com.quadenex.lagudangdutnostalgia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screens as Robolectric starts them, with AudioService and AudioCacheService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    static final List<Class<? extends AudioPlayer>> PLAYERS = List.of(
            Audioplayer_1581133119_227a0b0add.class, Audioplayer_1581133119_50d4436d42.class,
            Audioplayer_1581133119_aeece39ea5.class, Audioplayer_1581133119_e1ee052f40.class,
            Audioplayer_1581133119_e3cb93355e.class, Audioplayer_1581133119_eb1552861c.class,
            Audioplayer_1581133120_048513e792.class, Audioplayer_1581133120_66c7785f6a.class);
    /**
     * Port 8765 must match the server bound in setUp; the tracks the players list point at this
     * host.
     */
    private static final String MEDIA = "http://localhost:8765/";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends AudioPlayer> controller;

    @Before
    public void setUp() throws Exception {
        resetLocalBroadcasts();
        // The service's map registry is static and outlives each test: each player's cache starts empty.
        for (Class<?> type : PLAYERS) {
            AudioCacheService.registerMap(type.getSimpleName() + ".cache", null);
        }
        // A backlog of 0 lets the system choose its default; a port already in use makes setUp
        // fail.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.start();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioService.class),
                new ComponentName(context, AudioService.class), audio.onBind(null));
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
        for (String file : new String[] {"lagu1.wav", "lagu2.wav", "radio.wav"}) {
            // Each listed track reports a 60000 ms duration so it can be prepared and played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends IntentService> manager(Class<?> player) throws ClassNotFoundException {
        // The manager is found by name: the player's class name plus _PlaylistManager.
        return (Class<? extends IntentService>) Class.forName(player.getName() + "_PlaylistManager");
    }

    /** Starts the player and runs its manager's requests: LOAD, then EXPAND on a first run. */
    private AudioPlayer start(Class<? extends AudioPlayer> type, boolean firstRun) throws Exception {
        // setup takes the activity to resumed, which issues the manager requests run below.
        controller = Robolectric.buildActivity(type).setup();
        idle();
        runService(manager(type));
        if (firstRun) {
            runService(manager(type));
        }
        return controller.get();
    }

    private static List<String> shownTracks(AudioPlayer player) {
        ListView list = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are AudioItems; only their titles are compared.
            titles.add(((AudioItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static void tap(AudioPlayer player, int position) {
        ListView list = player.findViewById(R.id.tracks);
        shadowOf(list).performItemClick(position);
    }

    private static String status(AudioPlayer player) {
        return ((TextView) player.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void everyPlayerShowsItsPlaylistAfterExpandingThenAfterLoading() throws Exception {
        for (Class<? extends AudioPlayer> type : PLAYERS) {
            AudioPlayer player = start(type, true);
            // The expected title is the string resource named after the lower-cased class name
            // plus _title. For example, audioplayer_1581133119_e1ee052f40_title is the resource
            // that the playback test shows to be Dangdut Pantura.
            String title = player.getString(player.getResources().getIdentifier(
                    type.getSimpleName().toLowerCase() + "_title", "string", player.getPackageName()));
            List<String> expected = List.of(title + " 1", title + " 2", "Radio " + title, "Pilihan " + title);
            assertEquals(type.getSimpleName(), expected, shownTracks(player));
            assertEquals(title, ((TextView) player.findViewById(R.id.playlist_title)).getText().toString());
            // The current playlist's id is the player's simple class name.
            assertEquals(type.getSimpleName(), player.getCurrentPlaylist().id);
            controller.pause().stop().destroy();

            Method setCurrent = manager(type).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            // Clearing the manager's static current playlist forces the restart to load the list
            // again. The Playlist cast makes invoke pass one null argument instead of a null
            // argument array.
            setCurrent.invoke(null, (Playlist) null);
            // Without firstRun only LOAD runs, so the same four titles must appear without an
            // EXPAND.
            player = start(type, false);
            assertEquals(type.getSimpleName(), expected, shownTracks(player));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tappedTrackPlaysThroughAudioServiceAndNextAndPreviousMove() throws Exception {
        AudioPlayer player = start(Audioplayer_1581133119_e1ee052f40.class, true);
        tap(player, 0);
        // Loading runs on a worker thread, so the test polls until playback starts.
        waitFor(() -> audio.isPlaying());
        assertEquals(MEDIA + "lagu1.wav", audio.getSource());
        // The status shows the track title, a dash and the playlist title.
        assertEquals("Dangdut Pantura 1 - Dangdut Pantura", status(player));

        player.findViewById(R.id.next).performClick();
        waitFor(() -> (MEDIA + "lagu2.wav").equals(audio.getSource()));
        player.findViewById(R.id.previous).performClick();
        waitFor(() -> (MEDIA + "lagu1.wav").equals(audio.getSource()));
        player.findViewById(R.id.play_pause).performClick();
        // Pausing takes effect at once, with no wait needed.
        assertFalse(audio.isPlaying());
    }

    @Test
    public void trackInfoShowsTheRetrieversValuesOrTheShortDialogOrTheToast() throws Exception {
        // Only lagu1.wav has metadata; lagu2.wav makes the retriever throw, and radio.wav is left
        // without any.
        ShadowMediaMetadataRetriever.addMetadata(MEDIA + "lagu1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Melayu");
        ShadowMediaMetadataRetriever.addMetadata(MEDIA + "lagu1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kenangan");
        ShadowMediaMetadataRetriever.addMetadata(MEDIA + "lagu1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MEDIA + "lagu2.wav"), new IllegalArgumentException());
        for (Class<? extends AudioPlayer> type : PLAYERS) {
            AudioPlayer player = start(type, true);
            tap(player, 0);
            player.findViewById(R.id.track_info).performClick();
            // Retrieval is asynchronous; trackInfoShown turns true when the dialog is up.
            waitFor(() -> player.trackInfoShown);
            AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(details.isShowing());
            // All three values appear, each on its own line, followed by the track's location.
            assertEquals(type.getSimpleName(), "Artist: Orkes Melayu\nAlbum: Kenangan\nGenre: Dangdut\nLocation: " + MEDIA + "lagu1.wav",
                    shadowOf(details).getMessage().toString());
            details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Dismissing the dialog with its positive button clears the flag.
            assertFalse(player.trackInfoShown);

            tap(player, 2);
            player.findViewById(R.id.track_info).performClick();
            idle();
            // A track with no metadata shows only its location, with no lines for the missing
            // values.
            assertEquals("Location: " + MEDIA + "radio.wav", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            tap(player, 1);
            player.findViewById(R.id.track_info).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // A retriever failure shows a toast instead of a dialog.
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // Resetting keeps this toast from satisfying the next player's wait.
            ShadowToast.reset();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aTrackDownloadedFromTheScreenIsPlayedFromItsFile() throws Exception {
        // Four thousand zero bytes served as audio/x-wav; only the length is checked.
        byte[] wav = new byte[4000];
        serve(server, "/lagu1.wav", "audio/x-wav", wav);
        AudioPlayer player = start(Audioplayer_1581133119_eb1552861c.class, true);
        tap(player, 0);
        waitFor(() -> audio.isPlaying());
        TextView download = player.findViewById(R.id.download);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        // The label changes at once on the click, before the downloader runs.
        assertEquals("Cancel download", download.getText().toString());

        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        idle();
        String file = cache.getFilePath(MEDIA + "lagu1.wav");
        assertEquals(wav.length, new File(file).length());
        // Once stored, the button offers deletion.
        assertEquals("Delete download", download.getText().toString());

        // The local file gets its own media info so it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The finished download started an activity intent; delivering it to the open player
        // switches playback to the file.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> file.equals(audio.getSource()));

        runService(AudioCacheSaver.class);
        // Each player keeps its own cache file, named after its simple class name.
        try (InputStream in = context.openFileInput("Audioplayer_1581133119_eb1552861c.cache")) {
            assertTrue(AudioCacheMap.read(in, AudioCacheService.getMaxEntries()).isCached(MEDIA + "lagu1.wav"));
        }
        AudioPlayer other = start(Audioplayer_1581133119_e1ee052f40.class, true);
        tap(other, 0);
        // The same URL counts as not downloaded in another player's cache.
        assertEquals("Download", ((TextView) other.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void aDownloadThatEndsInAnotherPlayerReopensItsPlayerAndPlaysTheFile() throws Exception {
        serve(server, "/lagu1.wav", "audio/x-wav", new byte[4000]);
        AudioPlayer first = start(Audioplayer_1581133119_eb1552861c.class, true);
        tap(first, 0);
        first.findViewById(R.id.download).performClick();
        Intent request = nextStarted(FileDownloader.class);
        // The destination path is known from the request before any byte arrives.
        String file = request.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first player is destroyed before the download finishes.
        controller.pause().stop().destroy();

        AudioPlayer second = start(Audioplayer_1581133119_e1ee052f40.class, true);
        ActivityController<? extends AudioPlayer> onSecond = controller;
        tap(second, 0);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // The updater records the result for the first player's cache.
        runService(AudioCacheUpdater.class);
        onSecond.pause().stop();
        // The completion started an intent for the first player; building that player from it
        // reopens it and plays the file.
        controller = Robolectric.buildActivity(Audioplayer_1581133119_eb1552861c.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        runService(manager(Audioplayer_1581133119_eb1552861c.class));
        waitFor(() -> file.equals(audio.getSource()));

        controller.pause().stop().destroy();
        // Back in the second player, the same track still offers Download.
        onSecond.restart().resume();
        tap(second, 0);
        assertEquals("Download", ((TextView) second.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void aRefusedDownloadShowsItsMessage() throws Exception {
        serve(server, "/lagu1.wav", "text/html", new byte[100]);
        AudioPlayer player = start(Audioplayer_1581133119_50d4436d42.class, true);
        tap(player, 0);
        waitFor(() -> audio.isPlaying());
        player.findViewById(R.id.download).performClick();
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // The downloader's refusal text reaches the status line unchanged.
        assertEquals("Unacceptable content type text/html for " + MEDIA + "lagu1.wav", status(player));
        assertEquals("Download", ((TextView) player.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void anUnreadablePlaylistTrackShowsItsMessage() throws Exception {
        AudioPlayer player = start(Audioplayer_1581133119_aeece39ea5.class, true);
        // Position 3 is the Pilihan playlist. The server serves no pilihan.m3u, so reading it
        // fails and TrackLoader reports ERROR_UNREADABLE.
        tap(player, 3);
        waitFor(() -> player.trackErrorMessage != null);
        assertEquals("Unable to read the playlist " + MEDIA + "pilihan.m3u", status(player));
        // The audio service was never given an item.
        assertNull(audio.getItem());
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReported() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1581133120_66c7785f6a.class).setup();
        idle();
        Intent load = nextStarted(Audioplayer_1581133120_66c7785f6a_PlaylistManager.class);
        Audioplayer_1581133120_66c7785f6a_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1581133120_66c7785f6a_PlaylistManager.class, load).create().get();
        // The cancel arrives before the LOAD request is handled, so the load is abandoned and
        // reported.
        manager.onStartCommand(new Intent(Audioplayer_1581133120_66c7785f6a_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load);
        idle();
        assertEquals("Unable to load the playlist", status(controller.get()));
        // Nothing is listed after the failed load.
        assertTrue(shownTracks(controller.get()).isEmpty());
    }
}
