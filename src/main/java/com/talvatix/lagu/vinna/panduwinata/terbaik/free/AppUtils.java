package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * The label of the screen at index in the activity_000_classes array; the app's name when the
     * index is negative or names no declared activity.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Example: with three entries, index 2 names "<package name>.<third entry>"; index 3 or -1
        // falls to the app's label.
        if (index >= 0 && index < classes.length) {
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                // Throws when the manifest declares no such activity; that case falls through to
                // the app's label.
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's name.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
