/*
 * WebView that takes part in nested scrolling as a child: the nested-scrolling interface methods
 * are forwarded to the childHelper created in each constructor, and onTouchEvent feeds vertical
 * drags through them. On each move the parent is offered the drag first, the WebView's own share
 * is worked out, and the rest is offered to the parent again before the event reaches the WebView.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Provides a WebView that can be used as a nested scrolling child view.
 */

public class NestedScrollWebView extends WebView implements android.support.v4.view.h {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastTouchY;
	/**
	 * Sum of window shifts reported by the parent during this gesture; reset on ACTION_DOWN and
	 * added to each incoming event's position.
	 */
	private int nestedYOffset;

	/**
	 * Reused out-arrays for consumed distance and window offset, index 1 holding the vertical
	 * value.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];

	private android.support.v4.view.j childHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollHelper();
	}

	private void initScrollHelper() {
		childHelper = new android.support.v4.view.j(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.a;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.a(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.a(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.b(0);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.a(0);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
										int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.a(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.a(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return this.childHelper.a(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.a(velocityX, velocityY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = false;

		// The copy is used only on ACTION_MOVE and recycled after every event.
		MotionEvent eventCopy = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}
		// y is read before the offset shift below, so lastTouchY stays in raw view coordinates.
		int y = (int) event.getY();
		event.offsetLocation(0, nestedYOffset);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = y;
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_MOVE:
				// A positive deltaY means the finger moved up, e.g. lastTouchY 100 and y 90 give
				// 10.
				int deltaY = lastTouchY - y;
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					eventCopy.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}
				final int oldY = getScrollY();
				// Subtracting the window shift keeps the next delta from counting the view's own
				// movement, e.g. y 90 with a shift of -4 stores 94.
				lastTouchY = y - scrollOffset[1];
				// Only the top is clamped: with scrollY 3 and deltaY -10, dyConsumed is -3 and the
				// remaining -7 is offered to the parent as unconsumed.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					eventCopy.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				// The WebView scrolls from the copy, shifted only by this event's window offsets,
				// not from the shifted original.
				returnValue = super.onTouchEvent(eventCopy);

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting a finger, adding or removing a pointer, or a cancel each end the nested
				// scroll.
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
		}
		eventCopy.recycle();

		return returnValue;
	}

}
