/*
 * Robolectric tests for the player screen's bar, menu and tints, for the preferences screen, and
 * for setting a track as a notification or alarm sound. Each test works through an AppHost, which
 * binds the app's services and runs the work they start. The ringtone tests read the result back
 * from the MediaStore and RingtoneManager.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh host and freshly bound
     * services.
     */
    private final AppHost host = new AppHost();

    /**
     * True if any broadcast sent since the host was made carried this action, not only the latest
     * one.
     */
    private boolean broadcast(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    /**
     * Every row of external audio media, with all columns; the caller must close the cursor.
     */
    private Cursor mediaStore() {
        return host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void playerScreenHasItsBarMenuAndTintedControls() {
        Audio205777 screen = host.launch();
        ActionBar bar = screen.getActionBar();
        assertEquals("Lagu Terbaik", bar.getTitle().toString());
        assertEquals("Lagu Terbaik", screen.toolbar.getTitle().toString());
        // Zero after masking means the screen does not ask for an up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNull(screen.toolbar.getNavigationIcon());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.share).isVisible());
        // Refresh is not merely hidden; the item is absent from the menu.
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh));

        // The tints are ToolbarTheme's primary and secondary text colours.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        // Shuffle is off at launch, so this is its inactive tint; PlayerTest checks that turning
        // shuffle on changes it.
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The total time is coloured as text, not tinted.
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void preferencesScreenShowsThePlayModeAndItsBackArrowCloses() {
        // With no preference written yet, the play mode reads STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(host.app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs posted work so that the preference fragment is in place before findFragmentById.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = screen.getActionBar();
        assertTrue(bar.isShowing());
        assertEquals("Preferences", bar.getTitle().toString());
        assertNotNull(screen.toolbar.getNavigationIcon());
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getEntry().toString());
        assertEquals(PlayMode.STREAM.name(), mode.getValue());

        // Clicks each ImageButton in the toolbar; the navigation arrow is one, and its click must
        // finish the screen.
        for (int i = 0; i < screen.toolbar.getChildCount(); i++) {
            if (screen.toolbar.getChildAt(i) instanceof ImageButton) {
                screen.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackMenuSetsTheTrackAsNotificationSound() throws Exception {
        Audio205777 screen = host.launch();
        // The SupportLibraryTest helpers long-press row 1 (Lagu Dua) and pick the entry from its
        // menu.
        SupportLibraryTest.allowNotificationSound(screen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SupportLibraryTest.pick(SupportLibraryTest.longPress(screen, 1), "Set as notification sound");
        // Without the write permission, picking the entry asks for it with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED; with storage removed, the answer is a toast
        // instead of a copy.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SupportLibraryTest.pick(SupportLibraryTest.longPress(screen, 1), "Set as notification sound");
        // Delivers the started SetRingtoneService intent, whose handler runs to the end before
        // settle returns.
        host.settle();
        assertTrue(broadcast(SetRingtoneService.ACTION_RINGTONE_SET));
        try (Cursor row = mediaStore()) {
            assertTrue(row.moveToFirst());
            assertEquals("Lagu Dua", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            // The copied file lands in the Notifications folder of external storage and has the
            // asset's full size.
            File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
            assertEquals(screen.getAssets().open("Audio205777/lagu_dua.wav").available(), file.length());
            // Column 0 is used as the row id; the default notification sound must point at that
            // row.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void anUnreadableTrackGivesError() {
        // The folder holds no missing.wav, so reading the asset fails.
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Gone", "", AudioItem.Source.LOCAL))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio205777")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Delivered straight to the service, with no screen launched.
        host.deliver(intent);
        assertTrue(broadcast(SetRingtoneService.ACTION_ERROR));
        try (Cursor rows = mediaStore()) {
            assertEquals(0, rows.getCount());
        }
        // On failure no row is added and the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
