// Stand-in for the ad network's AdManager, which is not rebuilt here: there are no ads, so these
// calls do nothing (the empty bodies are intended).
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.Activity;

public class AdManager {

    public static void refresh() {
    }

    public static void activityStopped(Activity activity) {
    }
}
