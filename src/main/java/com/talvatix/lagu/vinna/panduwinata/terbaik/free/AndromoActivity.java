package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), and the layout's
 * toolbar (R.id.toolbar) becomes the action bar when isToolbarEnabled(). The up arrow shows only
 * when isParentReachable(); the platform action bar then handles it (onNavigateUp).
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds R.id.toolbar, and stays null when the toolbar is disabled or the
     * layout has none.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the manifest gives the activity a parent activity. The navigation style
         * ("material") is ignored: this app has one style.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the AppCompat setup exists before the layout is set and the
        // toolbar is installed.
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup; without it findViewById finds nothing
        // and the toolbar setup is skipped.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips the action bar setup.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the title on the action bar when one exists, else on the toolbar itself; with neither
     * the title is dropped.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /**
     * Hook for a colour taken for the toolbar (-1 when none) and the tint to go with it (-1 for the
     * toolbar theme's). This class extracts no colour, so it does not call it.
     */
    protected void onToolbarSwatchReady(int swatch, int themeId) {
    }

    /**
     * The subclass has already inflated its menu; the flag (add the app's common items) is
     * ignored, as this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
