package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. Callers start it by
 * posting runnable and setting running, and stop it by removing runnable and clearing running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long delayMillis = 500;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so clearing running ends the repeats; if runnable
                // is not also removed, one already queued run still fires.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
