/*
 * Exercises AudioCacheService against a local HttpServer by starting the service's commands by
 * hand. It then runs, on the test thread, whichever helper service was started: FileDownloader for
 * downloads, and AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater for the cache files.
 * Broadcasts are recorded by action and asserted in order. Because the registry of cache maps is
 * static, tests that need a map read back from disk first drop it with registerMap(name, null).
 */
package com.quadenex.lagudangdutnostalgia;

import static com.quadenex.lagudangdutnostalgia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are spelled out as strings, so a renamed constant in the app makes
     * these tests fail.
     */
    private static final String PREFIX = "com.quadenex.lagudangdutnostalgia.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";

    private HttpServer server;
    private AudioCacheService service;
    /**
     * Ten thousand zero bytes; only the length is checked after download.
     */
    private final byte[] song = new byte[10000];

    @Before
    public void setUp() throws Exception {
        resetLocalBroadcasts();
        server = server();
        serve(server, "/song.mp3", "audio/mpeg", song);
        // The HTML answer carries a charset parameter, so rejecting it needs the type check to
        // look past the parameter.
        serve(server, "/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent command(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action);
    }

    /** Runs the FileDownloader request the service started, on this thread. */
    private void runDownloader() {
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Called directly, the download runs to completion on this thread before idle runs what it
        // posted.
        downloader.onHandleIntent(request);
        idle();
    }

    private String download(String url) {
        // The start id is always 1 here; the tests that issue several commands number them
        // themselves.
        service.onStartCommand(command("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        runDownloader();
        return url;
    }

    @Test
    public void downloadCachesTheFileThenReportsItCachedAndDeleteRemovesIt() throws Exception {
        List<Intent> broadcasts = record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED");
        String url = download(url(server, "/song.mp3"));

        File file = new File(service.getFilePath(url));
        assertEquals(song.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));

        // A second request for a cached URL starts no download. The service only leaves the
        // foreground and answers ALREADY_IN_CACHE with the existing file's path.
        service.onStartCommand(command("DOWNLOAD").putExtra(FROM_URI, url), 0, 2);
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(command("DELETE").putExtra(FROM_URI, url), 0, 3);
        // The DELETED broadcast comes later than the others, so the test waits for it.
        waitFor(() -> broadcasts.size() == 3);
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), actions(broadcasts));
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHtmlAnswerIsAnError() {
        List<Intent> errors = record(BROADCAST + "ERROR");
        String url = download(url(server, "/page.mp3"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        // The item stays in the map marked ERROR instead of being removed.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch halfway = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // One MiB of zeros per write; 8L << 20 declares 8388608 bytes, the sum of eight writes.
        final byte[] mebibyte = new byte[1 << 20];
        serve(server, "/long.mp3", "audio/mpeg", 8L << 20, (exchange, out) -> {
            for (int i = 0; i < 8; i++) {
                // After three MiB the handler flushes, signals halfway and blocks for up to ten
                // seconds, holding the download mid-body.
                if (i == 3) {
                    out.flush();
                    halfway.countDown();
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(mebibyte);
            }
        });
        List<Intent> cancelled = record(PREFIX + "FileDownloader.broadcast.CANCELLED");
        List<Intent> progress = record(PREFIX + "FileDownloader.broadcast.PROGRESS");
        String url = url(server, "/long.mp3");
        service.onStartCommand(command("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Unlike onHandleIntent, onStartCommand queues the request on the IntentService worker
        // thread, leaving this thread free to cancel while bytes are still pending.
        downloader.onStartCommand(request, 0, 1);
        assertTrue(halfway.await(10, TimeUnit.SECONDS));
        waitFor(() -> service.getItem(url).status == CacheItem.CacheState.DOWNLOADING);
        // After the first progress report the next one, where the download sees the cancel, waits
        // for the rest of the body.
        waitFor(() -> !progress.isEmpty());

        service.cancelDownload(url);
        // cancelDownload started a second FileDownloader intent, delivered to the same downloader
        // that is busy downloading.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        downloader.onDestroy();
        idle();
        // Checked while the download waits. Robolectric's Looper.quit, unlike Android's, keeps
        // the cancel intent queued behind the download, and the worker skips it later.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(cancelled.isEmpty());
        // Releasing the server lets the blocked read finish; the temporary file disappears and no
        // final file is made.
        resume.countDown();
        waitFor(() -> !new File(service.getTempPath(url)).exists());
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aCancelThatCameTooEarlyIsNotTakenForADownload() {
        List<Intent> errors = record(BROADCAST + "ERROR");
        String url = url(server, "/song.mp3");
        service.onStartCommand(command("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        // The cancel is issued while the download request is still only queued.
        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The cancel came before the download began, so it matched nothing and was queued behind it.
        downloader.onHandleIntent(request);
        downloader.onHandleIntent(cancel);
        idle();
        assertTrue(errors.isEmpty());
        // The late cancel produced no error and did not undo the finished download.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void savedCacheComesBackInANewServiceInstance() {
        // Switching cache files starts an AudioCacheLoader, which is run here before downloading.
        service.switchCache("saved.cache");
        runService(AudioCacheLoader.class);
        String url = download(url(server, "/song.mp3"));
        // SAVE_CACHE starts an AudioCacheSaver that writes the current map to its file.
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runService(AudioCacheSaver.class);
        // Dropping the in-memory map makes the second instance read the file from disk.
        AudioCacheService.registerMap("saved.cache", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved.cache"), 0, 1);
        runService(AudioCacheLoader.class);
        second.switchCache("saved.cache");
        assertTrue(second.isCached(url));
        // Equal paths show that the stored file names, and not only the URLs, came back.
        assertEquals(service.getFilePath(url), second.getFilePath(url));
    }

    @Test
    public void switchCacheSavesTheOutgoingFileAndKeepsEachFilesItems() {
        service.switchCache("a.cache");
        runService(AudioCacheLoader.class);
        String url = download(url(server, "/song.mp3"));

        // The switch first saves a.cache, then loads b.cache, hence the saver before the loader.
        service.switchCache("b.cache");
        runService(AudioCacheSaver.class);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("a.cache").exists());
        runService(AudioCacheLoader.class);
        // b.cache knows nothing of the URL downloaded under a.cache.
        assertFalse(service.isCached(url));

        // No loader run is needed to switch back, because a.cache's map is still registered in
        // memory.
        service.switchCache("a.cache");
        assertTrue(service.isCached(url));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesItemsOnce() throws Exception {
        // A map of at most ten entries with no listener, written in the service's own file format.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilename("http://localhost/old.mp3", "old.mp3");
        old.setCompleted("http://localhost/old.mp3", true);
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("old.cache");
        try (OutputStream out = new FileOutputStream(oldFile)) {
            old.write(out);
        }
        service.switchCache("current.cache");
        runService(AudioCacheLoader.class);

        service.mergeAndDelete("current.cache");
        service.mergeAndDelete("old.cache");
        // The merged item is usable after one loader run, and old.cache is deleted asynchronously
        // afterwards.
        runService(AudioCacheLoader.class);
        assertTrue(service.isCached("http://localhost/old.mp3"));
        waitFor(() -> !oldFile.exists());

        // Merging a file already merged and deleted, or a missing one, ends with no service left
        // started, as the null next-started service shows.
        service.mergeAndDelete("old.cache");
        service.mergeAndDelete("missing.cache");
        runService(AudioCacheLoader.class);
        service.mergeAndDelete("missing.cache");
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        service.switchCache("first.cache");
        runService(AudioCacheLoader.class);
        String url = url(server, "/song.mp3");
        // The download is requested while first.cache is current.
        service.onStartCommand(command("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        Intent request = nextStarted(FileDownloader.class);

        service.switchCache("second.cache");
        // With first.cache dropped from memory, the finished download cannot land in any live map
        // and has to reach the file through AudioCacheUpdater.
        AudioCacheService.registerMap("first.cache", null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        idle();
        runService(AudioCacheUpdater.class);

        assertEquals(1, downloaded.size());
        try (InputStream in = new FileInputStream(RuntimeEnvironment.getApplication().getFileStreamPath("first.cache"))) {
            AudioCacheMap first = AudioCacheMap.read(in, 10);
            assertTrue(first.isCached(url));
            // The file records the exact destination path the request carried.
            assertEquals(request.getStringExtra(PREFIX + "extra.TO_PATH"), first.getFilePath(url));
        }
        // second.cache, the current map, does not gain the item.
        assertFalse(service.isCached(url));
    }

    @Test
    public void anItemPushedOutPastTheLimitHasItsFileDeleted() throws Exception {
        final String[] reported = new String[1];
        // Limit of two entries; the listener records fromUri only for deletions.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, deleted) -> reported[0] = deleted ? fromUri : null);
        File dir = new File(map.getCachePath());
        dir.mkdirs();
        for (String name : new String[] {"a", "b"}) {
            map.setFilename("http://localhost/" + name, name);
            // Real files let the test see the eviction remove them.
            new File(dir, name).createNewFile();
        }
        // Looking up a makes b the least recently used entry.
        map.isCached("http://localhost/a");
        // A third entry exceeds the limit of two and pushes b out.
        map.setStatus("http://localhost/c", CacheItem.CacheState.QUEUED);
        // Eviction and its file deletion happen asynchronously.
        waitFor(() -> reported[0] != null);
        assertEquals("http://localhost/b", reported[0]);
        assertFalse(new File(dir, "b").exists());
        assertTrue(map.isLoaded("http://localhost/a"));
    }
}
