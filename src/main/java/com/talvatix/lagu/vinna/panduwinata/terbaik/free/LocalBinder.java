package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services, so a bound activity can call the service directly.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() can return null once it is gone.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
