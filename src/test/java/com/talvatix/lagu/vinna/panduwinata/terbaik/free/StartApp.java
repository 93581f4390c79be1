/*
 * Reads what the launcher screen shows and prints it as text without asserting anything, marking
 * the current row by its bold title.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the launcher screen under Robolectric with its services
 * bound by the host, prints what it shows, taps Play and prints the controls again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio205777 screen = host.launch();
        System.out.println("== " + screen.getActionBar().getTitle() + " ==");
        // The list is the first child of the recycler view group.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.playlist_item_title);
            TextView description = row.findViewById(R.id.playlist_item_description);
            // Tests only the bold bit, so a bold-italic title also counts as current.
            boolean current = title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
            System.out.println((current ? " > " : "   ") + title.getText() + " - " + description.getText());
        }
        printControls(screen);
        screen.findViewById(R.id.play).performClick();
        host.settle();
        // settle lets the tap take effect, then play advances playback by one second so the time
        // fields change.
        host.play(1000);
        System.out.println("(Play tapped, one second later)");
        printControls(screen);
    }

    private static void printControls(Audio205777 screen) {
        // The Play or Pause label depends on which button is visible; the other control names are
        // fixed text.
        System.out.println("[" + text(screen, R.id.track_title) + "] " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total) + "  "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                + "  |<<  >>|  shuffle  repeat");
    }

    private static CharSequence text(Audio205777 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
