package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that gets the hardware maximum texture width and
 * height for the current device. These values are used to set
 * TextureLimits.maxWidth and TextureLimits.maxHeight, respectively.
 */

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing is turned on so onDraw runs once and can read the canvas limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only a hardware canvas reports the GPU texture limits; otherwise TextureLimits is left
		// as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}

		// Prevent subsequent rendering of this view, which is not needed now.
		setWillNotDraw(true);
	}
}
