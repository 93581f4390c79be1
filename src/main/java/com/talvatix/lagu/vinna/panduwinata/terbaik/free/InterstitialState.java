package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * When InterstitialHelperBase runs its pending action, as returned by getState.
 */
public final class InterstitialState {
    /**
     * getState returns one of these, so the values must stay distinct.
     */
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_FINISH = 3;

    private InterstitialState() {
    }
}
