/*
 * Tests the track-info and share actions of the Audio205777 screen under Robolectric. Each test
 * works the same way: when it needs particular tracks it first saves a playlist file, then
 * launches the screen through the host, picks an entry from a row's context menu, and settles
 * pending work. It then checks the latest dialog or the started intent. The stream tests serve a
 * status page from a local HTTP server, and some tests replace the AsyncTask executor so they can
 * hold or run background work at chosen moments.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host and launched
     * screen.
     */
    private final AppHost host = new AppHost();
    /**
     * This is null unless a test started a server, and stopServer nulls it again, so a second call
     * finds nothing to stop.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Long-presses row `position` and picks the context menu entry with that title. */
    private static void pick(Audio205777 screen, int position, String entry) {
        // The recycler view keeps its ListView as its first child, and the row views are built
        // from that list's adapter.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // This builds a fresh view for the row and has it fill the menu, so no real long press is
        // needed.
        list.getAdapter().getView(position, null, list).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares against the title as a CharSequence. The loop has no break,
            // so every entry with that title is selected.
            if (entry.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
            }
        }
    }

    /** The shown text of a section of the latest dialog, null when hidden. */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden section gives null, which lets tests use assertNull for the sections a track
        // lacks.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static AudioItem track(String uri, String title, String album, String artist, String year) {
        AudioItem track = new AudioItem(uri, title, "About " + title,
                uri.startsWith("http") ? AudioItem.Source.STREAM : AudioItem.Source.LOCAL);
        track.album = album;
        track.artist = artist;
        track.year = year;
        return track;
    }

    /** Saves the playlist file that the screen loads when it starts. */
    private void save(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Audio205777/saved", "Saved").build();
        for (AudioItem track : tracks) {
            // The order entry is taken before the add, so the first track gets entry 0 and the
            // second gets entry 1.
            playlist.trackOrder.add(playlist.tracks.size());
            playlist.tracks.add(track);
        }
        // This name is the file the screen reads when it starts. Mode 0 is MODE_PRIVATE, so each
        // save replaces the previous playlist.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio205777_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    private String streamServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,4,128,Station, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server only serves /7.html, and liveStreamInfoShowsTheServerStatus expects that
        // page's fields, so the lookup reads that page and not the /stream path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void localTrackInfoShowsTitleAndDescription() {
        Audio205777 screen = host.launch();
        pick(screen, 1, "Track info");
        host.settle();
        assertEquals("Lagu Dua", shown(R.id.title_text));
        assertEquals("The second song", shown(R.id.description_text));
        // A local track with no artist, album or year keeps those sections and the stream section
        // hidden.
        for (int hidden : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(shown(hidden));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        Audio205777 screen = host.launch();
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected here instead of running, so the progress dialog can be cancelled
        // before the lookup's background work starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(screen, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        InfoLoader task = screen.trackInfoTask;
        progress.cancel();
        host.settle();
        // The held work runs after the cancel, and the latest dialog must still be the progress
        // dialog, meaning no info dialog opened.
        background.forEach(Runnable::run);
        host.settle();
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotatingWhileALocalLookupIsPendingStillOpensTheDialog() throws Exception {
        save(track("lagu_dua.wav", "Song", null, null, null));
        Audio205777 screen = host.launch();
        // The executor discards the lookup, so nothing finishes before the recreate. It is then
        // switched to run tasks inline, so the reload and the renewed lookup complete during
        // settle.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(screen, 0, "Track info");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.controller.recreate(); // the saved playlist loads again, asynchronously
        // The system brings the open progress dialog back, as Robolectric's showDialog does not.
        host.controller.get().showDialog(ReflectionHelpers.getStaticField(Audio205777.class, "DIALOG_GETTING_TRACK_INFO"));
        host.settle();
        assertEquals("Song", shown(R.id.title_text));
        assertEquals("About Song", shown(R.id.description_text));
    }

    /** Opens track info on a saved live stream of that uri. */
    private void streamInfo(String uri) throws Exception {
        save(track(uri, "Radio", null, null, null));
        pick(host.launch(), 0, "Track info");
        host.settle();
    }

    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        streamInfo(streamServer());
        assertEquals("Radio\n\nStation, Live", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("About Radio", shown(R.id.description_text));
    }

    @Test
    public void silentStreamServerStillOpensTheDialog() throws Exception {
        String uri = streamServer();
        // The server is stopped before launch, so the status request fails. The dialog must still
        // open, just without the stream section.
        stopServer();
        streamInfo(uri);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals("About Radio", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheDescribedTrack() throws Exception {
        save(track("http://127.0.0.1:1/live", "Radio", "Hits", "Band", "2001"),
                track("b.wav", "Song", null, "Band", "2001"), track("c.wav", "Song", null, null, "1999"));
        Audio205777 screen = host.launch();
        // The text is the title, then whichever of album, artist and year are set, in parentheses
        // joined by ", ". The uri is appended only for the stream, as the three rows show.
        String[] expected = {"Listening to Radio (Hits, Band, 2001) http://127.0.0.1:1/live",
                "Listening to Song (Band, 2001)", "Listening to Song (1999)"};
        for (int i = 0; i < expected.length; i++) {
            pick(screen, i, "Share");
            // getNextStartedActivity consumes the intent it returns, so each pass reads the one
            // started by its own pick.
            Intent share = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected[i], share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
