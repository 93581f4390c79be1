/*
 * Drives the launcher screen through its track context menu, the highlight of the current row,
 * restoring the list position, and the flow that asks for the write-settings permission before
 * setting a notification sound. Static helpers long-press a laid-out row, pick a menu entry by its
 * text and run the main looper. The app-op mode for write settings is switched to stand in for the
 * user's choice in system settings.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {
    private final AppHost host = new AppHost();

    static ListView list(Audio205777 screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Long-presses a shown row and returns its context menu. */
    static AlertDialog longPress(Audio205777 screen, int row) {
        // getChildAt counts only laid-out rows, so the row must be on screen.
        list(screen).getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog menu, String entry) {
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry with matching text is clicked; if none matches, nothing is.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        // Runs the work the click posted to the main looper, such as showing the next dialog.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void allowNotificationSound(Audio205777 screen) throws Exception {
        java.lang.reflect.Field allowed = Audio205777.class.getDeclaredField("notificationAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(screen, true); // the app's own setting has the sound entries off
    }

    private static void frame() {
        // Advancing 20 ms gives the list a frame to lay out and redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static boolean bold(ListView list, int row) {
        Typeface face = ((TextView) list.getChildAt(row).findViewById(R.id.playlist_item_title)).getTypeface();
        // Only a plain BOLD style counts as the current row.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    @Test
    public void shownRowsOpenTheTrackMenuAndRedrawWhenTheTrackChanges() {
        Audio205777 screen = host.launch();
        AlertDialog menu = longPress(screen, 1);
        assertEquals("Lagu Dua", shadowOf(menu).getTitle().toString());
        // The second row's menu is titled with its track and has two entries, with Track info
        // first.
        assertEquals(2, menu.getListView().getCount());
        assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
        menu.dismiss();

        ListView list = list(screen);
        list.getChildAt(2).performClick();
        host.settle();
        // The extra frame lets the shown rows redraw, moving the bold title from row 0 to row 2.
        frame();
        assertTrue(bold(list, 2));
        assertFalse(bold(list, 0));
    }

    @Test
    public void theListComesBackAtTheSavedPosition() {
        Audio205777 screen = host.launch();
        assertEquals(0, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        // The scroll to 1 is expected to survive destroying the screen and launching a new one.
        screen.layoutManager.scrollToPosition(1);
        frame();
        assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
        host.controller.pause().stop().destroy();
        host.settle();

        screen = host.launch();
        frame();
        assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    private static void canWriteSettings(Audio205777 screen, boolean allowed) {
        // ALLOWED or ERRORED for this app's uid and package stands for the write-settings grant
        // the screen checks.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static AlertDialog askToSetNotificationSound(Audio205777 screen) {
        // Denying first makes picking the entry show the confirmation dialog instead of setting
        // the sound.
        canWriteSettings(screen, false);
        pick(longPress(screen, 1), "Set as notification sound");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Once the user said no, coming back with the permission sets nothing. */
    private static void comeBackFromSettings(Audio205777 screen) {
        canWriteSettings(screen, true);
        // Returns with request code 50 and the grant in place; after a decline no permission is
        // requested.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void confirmDialogAsksBeforeChangingSettings() throws Exception {
        Audio205777 screen = host.launch();
        allowNotificationSound(screen);
        AlertDialog confirm = askToSetNotificationSound(screen);
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage().toString());
        assertEquals("Cancel", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel closes the dialog, and coming back from settings with the permission still asks
        // for nothing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        comeBackFromSettings(screen);
        // Cancelling the dialog behaves like the Cancel button, and no settings screen is started.
        askToSetNotificationSound(screen).cancel();
        idle();
        comeBackFromSettings(screen);
        assertNull(shadowOf(screen).getNextStartedActivity());

        confirm = askToSetNotificationSound(screen);
        assertEquals("OK", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK opens the write-settings screen for this package.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        canWriteSettings(screen, true);
        // Returning from it with the grant makes the screen request a runtime permission with
        // request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }
}
