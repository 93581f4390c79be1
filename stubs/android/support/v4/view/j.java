// Stand-in for the Android support library's nested-scrolling child helper (one-letter names as
// the app calls them): dispatches a view's nested scrolls to the ancestor that accepts them,
// through the platform ViewParent callbacks. The int `type` arguments are the touch type (0);
// only that type is handled.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class j {

    /** Nested scrolling enabled. */
    public boolean a;

    private final View view;
    private ViewParent parent;
    private final int[] tempConsumed = new int[2];

    public j(View view) {
        this.view = view;
    }

    /** Enables or disables nested scrolling; a scroll in progress is stopped. */
    public void a(boolean enabled) {
        if (a) {
            b(0);
        }
        a = enabled;
    }

    /** Whether a parent accepted the current nested scroll. */
    public boolean a(int type) {
        // type is ignored, so one parent serves every type, unlike the support library, which
        // keeps separate touch and non-touch parents.
        return parent != null;
    }

    /** Starts a nested scroll: the nearest ancestor that accepts it becomes the parent. */
    public boolean a(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (a) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    /** Stops the nested scroll. */
    public void b(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /**
     * Passes a scroll step to the parent; offsetInWindow gets how far the view moved in its
     * window meanwhile. True when dispatched.
     */
    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                     int[] offsetInWindow) {
        if (a && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Offers a scroll to the parent before the view scrolls; consumed gets what the parent took,
     * offsetInWindow how far the view moved. True when the parent consumed something.
     */
    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (a && parent != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                if (consumed == null) {
                    consumed = tempConsumed;
                }
                consumed[0] = 0;
                consumed[1] = 0;
                parent.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /** Passes a fling to the parent; true when the parent consumed it. */
    public boolean a(float velocityX, float velocityY, boolean consumed) {
        if (a && parent != null) {
            return parent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    /** Offers a fling to the parent first; true when the parent consumed it. */
    public boolean a(float velocityX, float velocityY) {
        if (a && parent != null) {
            return parent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }
}
