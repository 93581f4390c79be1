package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

/**
 * How tracks are played; the names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * Only constant; renaming it changes the value the preference must hold.
     */
    STREAM
}
