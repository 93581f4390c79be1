/*
 * Drives the player screen through its views and menu against AudioService, with AppHost standing
 * in for MediaPlayer and giving every track 3000 ms. The helpers tap, read text and read tints or
 * icons, then settle, so each assertion sees the state after all posted work and started services
 * have run. The tests cover playback control, repeat and shuffle, sharing, errors, state
 * broadcasts and the time format.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh host and freshly bound
     * services.
     */
    private final AppHost host = new AppHost();
    private Audio205777 screen;

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The list is the first child of the recycler container; the row view comes fresh from the
     * adapter at that index and is then clicked.
     */
    private void tapRow(int index) {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.getAdapter().getView(index, null, list).performClick();
        host.settle();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    /**
     * Assumes the view's filter is a PorterDuffColorFilter and returns its colour.
     */
    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    /**
     * The resource id that the shown drawable was inflated from.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingATrackPlaysIt() {
        screen = host.launch();
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Lagu Dua", text(R.id.track_title));
        // TimeFormatter turns TRACK_MS = 3000 into "0:03".
        assertEquals("0:03", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, bar.getMax());
        // After one second of clock, the progress lands between 1000 and 1099.
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 1100);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void pausePlayAndStop() {
        screen = host.launch();
        tap(R.id.play);
        assertEquals("Lagu Satu", text(R.id.track_title));
        host.play(1000);
        tap(R.id.pause);
        int at = host.audio.getCurrentPosition();
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time is hidden after 500 ms and shown again 500 ms later.
        host.play(500);
        assertFalse(shown(R.id.time_current));
        host.play(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Resuming continues within 100 ms of where the track paused.
        assertTrue(host.audio.getCurrentPosition() - at < 100);
        assertTrue(shown(R.id.pause));
        tap(R.id.pause);
        host.play(500);
        // Stopping resets the time to "0:00" and brings the play button back.
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        host.play(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        screen = host.launch();
        tap(R.id.play);
        tap(R.id.next);
        assertEquals("Lagu Dua", text(R.id.track_title));
        tap(R.id.prev);
        // Play starts at Lagu Satu, next and prev return to it, and a second prev goes from the
        // first track to Lagu Tiga.
        tap(R.id.prev);
        assertEquals("Lagu Tiga", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
        // Another screen's playlist in the service: the buttons only move this list's selection.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Other/list", "Other");
        // Parallel arrays of file, title, an empty third field and source, one entry per track.
        other.setTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"local"});
        Playlist ours = host.audio.getPlaylist(), theirs = other.build();
        host.audio.setPlaylist(theirs);
        tap(R.id.next);
        // Next moved this screen's list from Lagu Tiga round to 0; the service's list reads 0 and
        // the service still holds Lagu Tiga.
        assertEquals(0, ours.currentIndex());
        assertEquals(0, theirs.currentIndex());
        assertEquals("Lagu Tiga", host.audio.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen = host.launch();
        tap(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged the bar to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void modesSwitchAndSurviveARestart() {
        screen = host.launch();
        // Shuffle is off at launch, so this is the inactive tint.
        int inactive = tint(R.id.indicator_shuffle);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertTrue(tint(R.id.indicator_shuffle) != inactive);
        // From off, the first tap on repeat gives ONE_TRACK; the menu then sets ALL_TRACKS.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        // Destroys the screen and launches it again; both modes must come back, along with their
        // active tints.
        host.controller.pause().stop().destroy();
        screen = host.launch();
        assertTrue(tint(R.id.indicator_shuffle) != inactive);
        assertTrue(tint(R.id.indicator_repeat) != inactive);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // A tap while repeat is ALL_TRACKS turns repeat off.
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(inactive, tint(R.id.indicator_shuffle));
    }

    /**
     * Presses share and returns the text of the ACTION_SEND intent that the screen started.
     */
    private String shared() {
        menu(R.id.share);
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        screen = host.launch();
        assertEquals("Listening to Lagu Satu", shared());
        tapRow(2);
        assertEquals("Listening to Lagu Tiga", shared());
        menu(R.id.stop);
        // With nothing playing and no selection, the text falls back to the app's title.
        host.audio.getPlaylist().setCurrentIndex(-1);
        assertEquals("Listening to Lagu Terbaik", shared());
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
            // The player fails 10 ms into the track, so the title shows the error and the player
            // stops.
            info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return info;
        });
        screen = host.launch();
        tapRow(1);
        host.play(100);
        assertEquals("Unable to play Lagu Dua", text(R.id.track_title));
        assertTrue(host.audio.isStopped());
        assertTrue(shown(R.id.play));
        // A track whose file is missing fails when the player opens it.
        host.audio.getPlaylist().itemAt(0).uri = "missing.wav";
        tapRow(0);
        assertEquals("Unable to play Lagu Satu", text(R.id.track_title));
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        screen = host.launch();
        // The first tap sets ONE_TRACK, so Lagu Tiga plays again from its start.
        tap(R.id.indicator_repeat);
        tapRow(2);
        host.play(AppHost.TRACK_MS + 500);
        assertEquals("Lagu Tiga", host.audio.getCurrentItem().title);
        assertTrue(host.audio.getCurrentPosition() < 1000);
        // The second tap sets ALL_TRACKS, so the end of Lagu Tiga wraps to Lagu Satu and playback
        // continues.
        tap(R.id.indicator_repeat);
        host.play(AppHost.TRACK_MS);
        assertEquals("Lagu Satu", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
        // The third tap turns repeat off; the end of Lagu Tiga then stops the player, and its
        // duration and position read -1.
        tap(R.id.indicator_repeat);
        tapRow(2);
        host.play(AppHost.TRACK_MS + 500);
        assertTrue(host.audio.isStopped());
        assertEquals(-1, host.audio.getDuration());
        assertEquals(-1, host.audio.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theServiceReportsEachStateChange() {
        // The second figure is a 200 ms preparation delay, which holds the service in Preparing
        // until the clock moves on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 200));
        screen = host.launch();
        assertEquals(-1, host.audio.getDuration());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, host.audio.getPlaybackState());
        assertEquals(-1, host.audio.getCurrentPosition());
        assertEquals("Lagu Satu", text(R.id.track_title));
        host.play(200);
        tap(R.id.pause);
        tap(R.id.play);
        menu(R.id.stop);
        List<String> states = new ArrayList<>();
        // Collects the state extra of each STATE_CHANGED broadcast, in the order sent.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().endsWith(".broadcast.STATE_CHANGED")) {
                states.add(sent.getStringExtra(AudioItem.class.getPackage().getName() + ".extra.STATE"));
            }
        }
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void timesShowMinutesAndFromAnHourHours() {
        // -1 is clamped to "0:00"; 59999 truncates to 59 s; 3600000 is the first value that shows
        // hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }
}
