package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the app's store page in the store of the device it runs on.
 */
public final class MarketLauncher {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLauncher() {
    }

    public static boolean isAmazon() {
        // Matched without regard to case, so "amazon" and "AMAZON" both count.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // This build is made for Google Play or Amazon only.
    public static boolean isAlternate() {
        return false;
    }

    // "details?id=<package>" becomes Amazon's "android?p=<package>"; other forms have no Amazon id.
    public static String resolveAmazonId(String appId) {
        // "details?id=com.example" gives "android?p=com.example"; a bare "details?id=" has no
        // package and gives "".
        if (appId != null && appId.startsWith(DETAILS_PREFIX) && appId.length() > DETAILS_PREFIX.length()) {
            return "android?p=" + appId.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    // No alternate store is configured, so there is no link to it.
    public static String resolveId(Context context, String appId) {
        return "";
    }

    public static void openLink(Context context, String uri, String webLink) {
        try {
            // If no installed app handles uri, the web link is tried; that second start can throw
            // in turn.
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webLink));
        }
    }

    private static Intent viewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Needed because context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
