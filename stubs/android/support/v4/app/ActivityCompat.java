// Stand-in for the Android support library's ActivityCompat: runtime permission requests through
// the platform Activity (API 23+); before 23 permissions are granted at install time.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat {

    /** Before API 23 the activity gets the current grant states as the result. */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            final int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.onRequestPermissionsResult(requestCode, permissions, results);
                }
            });
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity,
                                                               String permission) {
        return Build.VERSION.SDK_INT >= 23
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
