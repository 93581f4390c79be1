// Stand-in for the Android support library's MenuItemCompat: expands and collapses a menu item's
// action view through the platform MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
