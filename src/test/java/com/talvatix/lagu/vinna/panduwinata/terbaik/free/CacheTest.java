/*
 * Tests the audio cache: the AudioCacheService index, FileDownloader, and the screen's track menu
 * that drives them. Each test downloads from a local HttpServer that answers every path with 20000
 * zero bytes. /missing.mp3 returns 404, /page.mp3 returns an HTML content type, and /slow.mp3
 * stops after 1000 bytes until the test releases it. Status changes, broadcasts, files and the
 * saved index are then checked against what each action should leave behind.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static com.talvatix.lagu.vinna.panduwinata.terbaik.free.CacheItem.Status.*;
import static com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache service's action and broadcast strings.
     */
    private static final String CACHE = "com.talvatix.lagu.vinna.panduwinata.terbaik.free.AudioCache.";
    /**
     * Only used as index keys; nothing fetches them.
     */
    private static final String A = "http://h/a.mp3", B = "http://h/b.mp3";
    private static final byte[] BODY = new byte[20000];
    /**
     * The slow handler counts down requested when its request arrives, then waits on proceed
     * before sending the rest; this lets a test cancel a download that is still running.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch proceed = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; the last test unmounts it to show that they are
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Port 0 asks for any free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/missing.mp3") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(code, code == 404 ? -1 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    requested.countDown();
                    out.write(BODY, 0, 1000);
                    out.flush();
                    // Waits at most 10 s, so a test that never releases the latch does not hang
                    // the server thread.
                    proceed.await(10, TimeUnit.SECONDS);
                    out.write(BODY, 1000, BODY.length - 1000);
                } else if (code == 200) {
                    out.write(BODY);
                }
            } catch (Exception e) {
                // The client stopped reading.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Appends the track and its index to trackOrder, so the new track is reachable, and returns
     * that index for use as a menu item id.
     */
    private int addRemoteTrack(String uri) {
        Playlist playlist = host.audio.getPlaylist();
        playlist.tracks.add(new AudioItem(uri, "Remote", "", AudioItem.Source.REMOTE));
        playlist.trackOrder.add(playlist.size() - 1);
        return playlist.size() - 1;
    }

    /**
     * The item id is the track index and the group id picks the action; these tests use 11 to find
     * a cached copy, 12 to download, 13 to cancel and 19 to delete.
     */
    private static RoboMenuItem menu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * The latest broadcast with this action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    @Test
    public void screenBindsTheCacheWhichOpensItsIndexAndSavesItWhenItEnds() {
        host.launch();
        assertEquals("Audio205777_cache.dat", host.cache.cacheFileName);
        host.cache.setStatusAndProgress(A, 5, DOWNLOADED);
        host.cache.setFlag(A, true);
        host.cache.setFilePath(A, "/sd/a.mp3");
        host.cache.setStatus(B, PAUSED);
        // Stopping the screen must unbind the cache; asserted next.
        host.controller.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // Ending the service writes the index, and settle runs that write.
        host.cache.onDestroy();
        host.settle();

        // A fresh service reading the same file gets A back with every field, and B back as paused
        // and not cached.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.startLoad("Audio205777_cache.dat");
        host.settle();
        CacheItem a = again.getItem(A);
        assertEquals(Arrays.asList(DOWNLOADED, true, 5, "/sd/a.mp3"), Arrays.asList(a.status, a.retained, a.progress, a.filePath));
        assertEquals(Arrays.asList(PAUSED, false), Arrays.asList(again.getStatus(B), again.isCached(B)));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndKeepFindsItThere() {
        Audio205777 screen = host.launch();
        String uri = base + "/song.mp3";
        int index = addRemoteTrack(uri);
        List<CacheItem.Status> seen = new ArrayList<>();
        host.cache.setListener((u, status) -> seen.add(status));
        // Group 12 queues the download, and settle runs it to the end, so the listener sees all
        // three states in order.
        screen.onContextItemSelected(menu(12, index));
        host.settle();
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), seen);
        File file = new File(host.cache.getFilePath(uri));
        // The cached file takes the last segment of the uri as its name.
        assertEquals(new File(host.cache.getCacheDirectory(), "song.mp3"), file);
        assertEquals(BODY.length, file.length());
        assertTrue(host.cache.isCached(uri));
        assertEquals(BODY.length, last(ACTION_PROGRESS).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, last(ACTION_PROGRESS).getLongExtra(EXTRA_TOTAL_BYTES, 0));

        // Group 11 on a track that is already cached only reports the file, with autoplay set, and
        // leaves the track READY.
        screen.onContextItemSelected(menu(11, index));
        host.settle();
        Intent already = last(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(EXTRA_TO_PATH));
        assertTrue(already.getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertEquals(READY, host.cache.getStatus(uri));
    }

    @Test
    public void failedDownloadsEndInError() {
        host.launch();
        // Each case pairs a path with the start of the error message it must produce.
        String[][] cases = {{"/page.mp3", "Unacceptable content-type."}, {"/missing.mp3", "HTTP error 404"}};
        for (String[] c : cases) {
            String uri = base + c[0];
            host.cache.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA_FROM_URI, uri), 0, 1);
            host.settle();
            assertEquals(ERROR, host.cache.getStatus(uri));
            // A failed download leaves no temp file.
            assertFalse(new File(host.cache.getTempPath(uri)).exists());
            assertTrue(last(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).startsWith(c[1]));
        }
        // An intent carrying only the source uri lacks the other parameters, so the downloader
        // reports invalid parameters and downloads nothing.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, base + "/song.mp3"));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), last(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertNull(last(ACTION_DOWNLOADED));
    }

    @Test
    public void cancelFromTheScreenStopsTheRunningDownload() throws Exception {
        Audio205777 screen = host.launch();
        String uri = base + "/slow.mp3";
        int index = addRemoteTrack(uri);
        screen.onContextItemSelected(menu(12, index));
        // The test builds its own downloader so that it can give the cancel to the same instance
        // whose worker thread is busy with the download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // The download is now blocked in the server after 1000 bytes.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers the status update that the worker posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, host.cache.getStatus(uri));

        screen.onContextItemSelected(menu(13, index));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(ACTION_CANCEL, cancel.getAction());
        // The cancel takes effect when it reaches onStartCommand, before the worker's queue gets
        // to it, so the status is CANCELLED once the main looper idles.
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, host.cache.getStatus(uri));
        // Reads the worker looper by reflection before onDestroy quits it, so the test can later
        // wait for that thread.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        downloader.onDestroy(); // as the system does after stopSelf
        // Releases the server, so that the blocked read returns and the worker thread can finish.
        proceed.countDown();
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(host.cache.getTempPath(uri)).exists());
        assertNull(last(ACTION_DOWNLOADED));
        // Handling that same cancel later on a fresh worker must keep CANCELLED and send no error.
        host.deliver(cancel); // the CANCEL that the service queued reaches its worker
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, host.cache.getStatus(uri));
        assertNull(last(ACTION_ERROR));
    }

    @Test
    public void deleteRemovesTheCachedFileAndTheIndexSavesAndLoadsByIntent() {
        Audio205777 screen = host.launch();
        String uri = base + "/song.mp3";
        int index = addRemoteTrack(uri);
        // Downloads the track first, so that there is a file for the delete to remove.
        host.cache.startDownload(uri, false, false);
        host.settle();
        screen.onContextItemSelected(menu(19, index));
        host.settle();
        assertFalse(new File(host.cache.getTempPath(uri)).exists());
        // After the delete, the track is not cached and is READY again.
        assertEquals(Arrays.asList(false, READY), Arrays.asList(host.cache.isCached(uri), host.cache.getStatus(uri)));
        assertEquals(uri, last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA_FROM_URI));

        // The index can also be saved and loaded by intent; a fresh service loading it sees the
        // same status.
        host.cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        host.settle();
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
        host.settle();
        assertEquals(READY, again.getStatus(uri));
        assertNotNull(last(CACHE + "broadcast.SAVED"));
    }

    @Test
    public void syncPassMarksThePlayingTrackAndResetsStaleMarks() {
        Audio205777 screen = host.launch();
        Playlist playlist = host.audio.getPlaylist();
        String other = playlist.uriAt(1);
        // Marks another track as playing and as cached, though its file does not exist.
        host.cache.setStatus(other, PLAYING);
        host.cache.setFlag(other, true); // its file is gone
        screen.findViewById(R.id.play).performClick();
        // Once playback runs, the sync marks the playing track PLAYING, resets the other track to
        // STOPPED and clears its cached flag.
        host.play(1000);
        String playing = host.audio.getCurrentItem().uri;
        assertEquals(playlist.uriAt(0), playing);
        assertEquals(PLAYING, host.cache.getStatus(playing));
        assertEquals(Arrays.asList(STOPPED, false), Arrays.asList(host.cache.getStatus(other), host.cache.isCached(other)));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // Cycles the screen through pause, stop, start and resume; afterwards the paused track
        // must read PAUSED.
        host.controller.pause().stop();
        host.controller.start().resume();
        host.settle();
        assertEquals(PAUSED, host.cache.getStatus(playing));
    }

    @Test
    public void unmountedStorageAndATruncatedIndexAreRefused() throws Exception {
        host.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the download is refused and no entry is made.
        assertFalse(host.cache.startDownload(base + "/song.mp3", false, false));
        assertFalse(host.cache.contains(base + "/song.mp3"));
        host.cache.setStatus(A, PAUSED);
        // Mode 0 is MODE_PRIVATE; three bytes make an index file that ends too early.
        try (OutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {0, 0, 1});
        }
        host.cache.startLoad("bad.dat");
        host.settle();
        // A failed load broadcasts an error but keeps the current file name and the entries
        // already in memory.
        assertNotNull(last(CACHE + "broadcast.ERROR"));
        assertEquals("Audio205777_cache.dat", host.cache.cacheFileName);
        assertEquals(PAUSED, host.cache.getStatus(A));
    }
}
