// Stand-in for the Android support library's AppCompatActivity: the members this app calls,
// done by the platform Activity (action bar, fragment manager, retained instance).
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Null when the activity has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returned bare, unlike the support library, which wraps it.
        return onRetainCustomNonConfigurationInstance();
    }
}
