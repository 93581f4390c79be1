/*
 * Exercises the playlist model, the Audio205777_PlaylistManager service and the Audio205777 screen
 * under Robolectric. Service checks build explicit intents, run onHandleIntent synchronously
 * through handle, then read the status back with readStatus and collect the broadcast action names
 * sent during that one call. Saved-file checks go through the JSON file in the app's files
 * directory. The static current playlist is shared by every test, so setUp clears it first. Model
 * checks drive next, track-ended and previous steps and record the index after each one.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talvatix.lagu.vinna.panduwinata.terbaik.free.PlaylistStatus.*;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatix.lagu.vinna.panduwinata.terbaik.free.Playlist.AdvanceReason;
import com.talvatix.lagu.vinna.panduwinata.terbaik.free.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PKG = "com.talvatix.lagu.vinna.panduwinata.terbaik.free.";
    /**
     * Prefix of the manager's action and broadcast names; intent appends "action." to it and
     * broadcasts strips it together with "broadcast.".
     */
    private static final String M = PKG + "Audio205777.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME or SAVE_AFTER_EXPANDING.
     */
    private static final String X = PKG + "PlaylistManager.extra.";
    /**
     * Name passed in every intent's FILENAME extra, and the file the tests read, rewrite and
     * delete.
     */
    private static final String FILE = "Audio205777_playlist.json";

    private AppHost host;
    private File file;

    @Before
    public void setUp() {
        // The current playlist is static, so a value left by an earlier test would otherwise carry
        // into this one.
        Audio205777_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        file = new File(host.app.getFilesDir(), FILE);
    }

    @Test
    public void firstStartListsTracksAndTapPlaysRow() {
        Audio205777 screen = host.launch();
        ListView list = list(screen);
        // Rows read title|description, and "> " marks the bold title of the current track, which
        // is the first one before anything plays.
        assertEquals(Arrays.asList("> Lagu Satu|The first song", "Lagu Dua|The second song",
                "Lagu Tiga|The third song"), rows(list));
        // Builds the third row's view and clicks it; settle then lets the playback started by the
        // tap reach the player.
        list.getAdapter().getView(2, null, list).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Lagu Tiga", host.audio.getCurrentItem().title);
        assertEquals("> Lagu Tiga|The third song", rows(list).get(2));
    }

    @Test
    public void managerSavesLoadsAndExpands() throws Exception {
        Playlist saved = saved("remote", "stream");
        AudioItem item = saved.tracks.get(0);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        saved.selectTrack(1);
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        Audio205777_PlaylistManager.setCurrentPlaylist(saved);
        // Album, artist, year, the selected track and the repeat mode are set before saving, so
        // the equality check after LOAD compares a playlist that carries them.
        assertEquals(SAVED, handle(manager(), intent("SAVE")));
        assertEquals("PLAYLIST_SAVED", broadcasts());

        Audio205777_PlaylistManager.setCurrentPlaylist(null);
        // With the static playlist cleared, LOAD has only the file to rebuild from; FRESH is the
        // status for a file that was just written.
        assertEquals(FRESH, handle(manager(), intent("LOAD")));
        assertEquals("PLAYLIST_LOADED", broadcasts());
        assertEquals(saved, current());

        // Expanding fills the tracks from the resource arrays; with SAVE_AFTER_EXPANDING both
        // broadcasts arrive in this order and the status ends at SAVED.
        assertEquals(SAVED, handle(manager(), expand().putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
        Playlist expanded = current();
        // Expansion keeps the playlist id, but the second title now comes from the resources
        // instead of "Saved 1".
        assertEquals(saved.id, expanded.id);
        assertEquals("Lagu Dua", expanded.itemAt(1).title);
        assertEquals(FRESH, handle(manager(), intent("LOAD")));
        assertEquals(expanded, current());
    }

    @Test
    public void managerReportsFailedStaleAndCancelledLoads() throws Exception {
        assertEquals(NOT_FOUND, handle(manager(), intent("LOAD")));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts());

        Files.write(file.toPath(), "not json".getBytes());
        // Unparseable content gives ERROR_LOADING, and so does an empty FILENAME, which putExtra
        // writes over the one that intent set.
        assertEquals(ERROR_LOADING, handle(manager(), intent("LOAD")));
        assertEquals(ERROR_LOADING, handle(manager(), intent("LOAD").putExtra(X + "FILENAME", "")));
        // handle clears broadcasts before each call, so only the ERROR from the last LOAD shows
        // here.
        assertEquals("ERROR", broadcasts());

        Audio205777_PlaylistManager.setCurrentPlaylist(saved("local"));
        handle(manager(), intent("SAVE"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp two days back (2 × 86,400,000 ms), far enough that a plain
        // LOAD reports STALE and leaves no playlist.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Audio205777_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(STALE, handle(manager(), intent("LOAD")));
        assertNull(current());
        // The test expects a MAX_AGE_MILLISECS of 0 to accept the same two-day-old file.
        assertEquals(FRESH, handle(manager(), intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L)));

        // One instance receives CANCEL through onStartCommand and then the LOAD, so the cancel
        // applies to it; a new manager is made afterwards for the uncancelled expand.
        Audio205777_PlaylistManager service = manager();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(CANCELLED_LOADING, handle(service, intent("LOAD")));
        assertEquals("ERROR", broadcasts());
        service = manager();
        assertEquals(EXPANDED, handle(service, expand()));
        Playlist expanded = current();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(CANCELLED_EXPANDING, handle(service, expand()));
        // A cancelled expand leaves the very same playlist object in place.
        assertSame(expanded, current());
    }

    @Test
    public void savedPlaylistLoadsOnStartAndRefreshReexpands() throws Exception {
        Audio205777_PlaylistManager.setCurrentPlaylist(saved("local", "local"));
        handle(manager(), intent("SAVE"));
        Audio205777 screen = host.launch();
        // At launch the screen shows the saved playlist, not the resource tracks.
        assertEquals(Arrays.asList("> Saved 0|About 0", "Saved 1|About 1"), rows(list(screen)));

        // The options menu has to be rebuilt before the refresh item can be looked up on the
        // shadow.
        screen.invalidateOptionsMenu();
        host.settle();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The action view stays expanded while the refresh runs and collapses once settle lets it
        // finish; SAVED shows the re-expanded list was also written.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SAVED, Audio205777_PlaylistManager.readStatus(host.app));
        assertEquals("> Lagu Satu|The first song", rows(list(screen)).get(0));

        // Deleting the file and then stopping the screen shows that stopping writes the playlist
        // again.
        assertTrue(file.delete());
        host.controller.pause().stop();
        host.settle();
        assertTrue(file.exists());
    }

    @Test
    public void nextPreviousAndRepeatFollowOrderAndMode() {
        Playlist pl = saved("local", "local", "local");
        // Three tracks from index 0 in the default mode: next to 1, next to 2, a track end at the
        // last track does not move, previous goes back to 1.
        assertEquals("1 2 - 1", steps(pl, "nnep"));
        pl.repeatMode = RepeatMode.ONE_TRACK;
        // In ONE_TRACK a track end replays 2, while a manual next wraps 2 to 0 and previous wraps
        // 0 back to 2.
        assertEquals("2 2 0 2", steps(pl, "nenp"));
        pl.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals("0", steps(pl, "e"));
        pl.trackOrder = Arrays.asList(2, 0, 1);
        // With order 2,0,1 steps follow positions, not indices: next takes 0 to 1, the end wraps
        // to 2 at the front, then previous walks to 1 and 0.
        assertEquals("1 2 1 0", steps(pl, "nepp"));
        pl.repeatMode = RepeatMode.OFF;
        // Without repeat, the end of index 1, last in the order, does not move.
        assertEquals("1 - 0", steps(pl, "nep"));
        pl.shuffle();
        // After shuffle the order still holds three distinct indices that all name real tracks.
        assertEquals(3, pl.trackOrder.stream().distinct().filter(pl::hasTrack).count());
        // An empty playlist moves in neither direction.
        assertEquals("- -", steps(new Playlist(), "np"));
    }

    @Test
    public void matchesAndSelectionCheckTheTracks() {
        Playlist pl = saved("local", "local"), other = saved("local", "local");
        // The same id and file names match even though the track types differ.
        assertTrue(pl.matches(saved("remote", "stream")));
        other.id = "Audio205777/other";
        // A different id, null, or a different track count each fail to match.
        assertFalse(pl.matches(other) || pl.matches(null) || pl.matches(saved("local")));
        other = saved("local", "local");
        // Only the second track's file differs here, and that alone breaks the match.
        other.tracks.get(1).uri = "lagu_tiga.wav";
        assertFalse(pl.matches(other));
        // With two tracks the valid indices are 0 and 1; a refused selectTrack leaves the current
        // index at 0.
        assertFalse(pl.hasTrack(2) || pl.hasTrack(-1) || pl.selectTrack(2));
        assertEquals(0, pl.currentIndex());
        assertTrue(pl.hasTrack(1) && pl.selectTrack(1));
        assertEquals("Saved 1", pl.currentItem().title);
    }

    /** n: next, e: track ended, p: previous; each step's current index, "-" when it did not move. */
    private static String steps(Playlist pl, String ops) {
        StringBuilder s = new StringBuilder();
        for (char op : ops.toCharArray()) {
            // 'p' steps back, 'n' counts as a manual next, and any other letter counts as a track
            // ending.
            boolean moved = op == 'p' ? pl.previous()
                    : pl.advance(op == 'n' ? AdvanceReason.MANUAL : AdvanceReason.TRACK_ENDED);
            s.append(s.length() > 0 ? " " : "").append(moved ? "" + pl.currentIndex() : "-");
        }
        return s.toString();
    }

    private static Playlist saved(String... types) {
        int n = types.length;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            // Track 0 uses lagu_dua.wav and every later track lagu_satu.wav, while each track's
            // type comes from the arguments.
            files[i] = i == 0 ? "lagu_dua.wav" : "lagu_satu.wav";
            titles[i] = "Saved " + i;
            descriptions[i] = "About " + i;
        }
        // Every playlist built here has the id "Audio205777/saved", so two of them can match each
        // other.
        return new Playlist.PlaylistExpander("Audio205777/saved", "Saved")
                .addItems(files, titles, descriptions, types).build();
    }

    private static Playlist current() {
        return Audio205777_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager class that always carries FILENAME, so each call
        // uses the test file unless a later putExtra replaces it.
        return new Intent(M + "action." + action, null, host.app, Audio205777_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private Intent expand() {
        // Passes the four string-array resources that expanding reads for files, titles,
        // descriptions and track types.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio205777_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio205777_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio205777_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio205777_track_types);
    }

    private static Audio205777_PlaylistManager manager() {
        // Each call creates a new service, so a cancel sent to one instance does not carry into
        // the next.
        return Robolectric.buildService(Audio205777_PlaylistManager.class).create().get();
    }

    private PlaylistStatus handle(Audio205777_PlaylistManager service, Intent intent) {
        // Clears earlier broadcasts so broadcasts() reports only the ones from this call.
        shadowOf(host.app).clearBroadcastIntents();
        // onHandleIntent runs on the test thread, so the work is finished when it returns.
        service.onHandleIntent(intent);
        return Audio205777_PlaylistManager.readStatus(host.app);
    }

    private String broadcasts() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Action names in sending order, with the broadcast prefix removed and joined by
            // spaces.
            s.append(s.length() > 0 ? " " : "").append(intent.getAction().replace(M + "broadcast.", ""));
        }
        return s.toString();
    }

    private static ListView list(Audio205777 screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.playlist_item_title);
            // Only a plain BOLD style counts; a bold-italic title would not get the marker.
            boolean bold = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
            rows.add((bold ? "> " : "") + title.getText() + "|"
                    + ((TextView) row.findViewById(R.id.playlist_item_description)).getText());
        }
        return rows;
    }
}
