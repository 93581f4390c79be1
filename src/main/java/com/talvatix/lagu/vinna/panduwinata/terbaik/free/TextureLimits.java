package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until
 * then.
 */
public final class TextureLimits {
    /**
     * Both stay 0 until recorded, and readers must allow for that.
     */
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
