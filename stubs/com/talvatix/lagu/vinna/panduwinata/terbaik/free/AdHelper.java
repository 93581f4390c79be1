// Stand-in for the ad network's AdHelper, which is not rebuilt here: no ad is shown and the
// banner layout stays empty (the empty bodies are intended).
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void onResume() {
    }

    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }
}
