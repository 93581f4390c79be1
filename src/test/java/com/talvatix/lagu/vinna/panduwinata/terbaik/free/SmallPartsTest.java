/*
 * Checks several small app parts in isolation under Robolectric: the store link opener
 * Market141799, when an interstitial's pending action runs, the receiver that records the paused
 * item, the layout that records texture limits, nested scrolling of the web view and the Glide
 * module named in the manifest. The store check registers which VIEW links resolve and turns on
 * activity checking, so only resolvable links can start. The fake Ad logs each call, so one string
 * shows the order of show, action, dismissal and finish.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path and query that the store links end with, built from this app's package name.
     */
    private final String id = "details?id=" + app.getPackageName();

    private void resolvable(String link) {
        // Registering a ResolveInfo makes the package manager report this VIEW link as resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
    }

    private String openedLink() {
        // Takes the next started activity off the queue, so each call sees a new start.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void storeLinkOpensTheStoreOrItsWebPage() {
        String amazon = "http://www.amazon.com/gp/mas/dl/android?p=" + app.getPackageName();
        // With activity checking on, starting an intent that nothing resolves fails instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
        resolvable("http://play.google.com/store/apps/" + id);
        resolvable(amazon);
        // Only the web page link and the second store's link resolve, so the web page opens.
        new Market141799().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + id, openedLink());
        resolvable("market://" + id);
        // Once the market scheme resolves, it is chosen over the web page.
        new Market141799().runIntent(app);
        assertEquals("market://" + id, openedLink());

        // With the manufacturer changed, the second store's link opens instead.
        ShadowBuild.setManufacturer("Amazon");
        new Market141799().runIntent(app);
        assertEquals(amazon, openedLink());
        Resources res = app.getResources();
        // Resources that swap in another store sublink, so none of the links built from it were
        // registered as resolvable.
        Resources developerLink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == R.string.Market141799_sublink ? "developer?id=Talvatix" : super.getString(resId);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that goes through the
        // application context still reads the swapped resources.
        new Market141799().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        });
        // Nothing starts, and the failure toast is shown.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    /** An ad that logs the show attempts and the pending action. */
    private static final class Ad extends InterstitialHelperBase {
        final StringBuilder log = new StringBuilder();
        /**
         * One of the InterstitialState values, which decides when the pending action runs.
         */
        private final int state;
        /**
         * The single answer given by isLoaded, canShowAd and tryShow.
         */
        private final boolean shows;

        Ad(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        String run() {
            // Everything before "| " happened inside show; the dismiss and finish callbacks then
            // follow in turn.
            show(null, () -> log.append("action "));
            log.append("| ");
            onAdDismissed();
            log.append("dismissed ");
            finishAd();
            return log.append("finished").toString();
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected boolean canShowAd(Activity activity) {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.append("ad ");
            return shows;
        }
    }

    @Test
    public void interstitialRunsThePendingActionWhenItsStateSays() {
        // "action" before or after "ad" runs inside show, while after "|" it runs in the dismiss
        // or finish callback.
        assertEquals("action ad | dismissed finished", new Ad(InterstitialState.RUN_BEFORE_SHOW, true).run());
        assertEquals("ad action | dismissed finished", new Ad(InterstitialState.RUN_AFTER_SHOW, true).run());
        assertEquals("ad | action dismissed finished", new Ad(InterstitialState.RUN_ON_DISMISS, true).run());
        assertEquals("ad | dismissed action finished", new Ad(InterstitialState.RUN_ON_FINISH, true).run());
        // When the ad does not show, the finish-time action runs right after the failed attempt,
        // still inside show.
        assertEquals("ad action | dismissed finished", new Ad(InterstitialState.RUN_ON_FINISH, false).run());
    }

    @Test
    public void interstitialReceiverKeepsTheItemThePlayerPausedOn() {
        AppHost host = new AppHost();
        Audio205777 screen = host.launch();
        // The static flag and pendingItem are what the receiver registered on the application
        // works with.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.waitingForPause = true;
        screen.findViewById(R.id.play).performClick();
        // Half a second of playback leaves the flag set because the player is still playing.
        host.play(500);
        assertTrue(InterstitialHelperBase.waitingForPause);
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // Once paused and unregistered, the flag is cleared and pendingItem holds the track that
        // was playing.
        InterstitialHelperBase.unregisterReceiver(app);
        assertFalse(InterstitialHelperBase.waitingForPause);
        assertEquals("Lagu Satu", InterstitialHelperBase.pendingItem.title);
    }

    @Test
    public void textureLayoutRecordsTheHardwareLimitsOnceThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        assertFalse(layout.willNotDraw());
        // A canvas that claims hardware acceleration and a 4096 by 2048 bitmap limit.
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording the limits the layout sets willNotDraw, so later passes skip its
        // drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void webViewPassesAPullPastItsTopToTheParent() {
        int[] childConsumed = new int[1];
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                // Totals what the web view consumed and scrolls the parent by the rest.
                childConsumed[0] += dyConsumed;
                scrollBy(0, dyUnconsumed);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app, null);
        parent.addView(web);
        web.scrollTo(0, 10);
        // The finger moves down 30 px (100 to 130), a dy of -30: the web view consumes -10 to
        // reach its top from 10 and hands the other -20 to the parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
        assertEquals(-10, childConsumed[0]);
        assertEquals(-20, parent.getScrollY());
    }

    @Test
    public void glideAppliesTheModuleNamedInTheManifest() throws Exception {
        // decodeFormat is private in Glide, so reflection reads the value the module set when
        // Glide.get built the instance.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
    }
}
