/*
 * Runs BackgroundRunner.runSync on the calling thread, then posts the callback, if there is one,
 * to BackgroundRunner's main handler, whether the sync returns or throws.
 */
package com.ralbedex.app;

import android.content.Context;
import android.util.Log;

/**
 * Runs a sync and then posts the optional callback to the main thread, also
 * when the sync fails.
 */
public final class FlushRunnable implements Runnable {
    public final Runnable callback;
    public final boolean forceFlush;
    public final Context context;

    public FlushRunnable(Context context, Runnable callback, boolean forceFlush) {
        this.callback = callback;
        this.forceFlush = forceFlush;
        this.context = context;
    }

    @Override
    public void run() {
        // Clears the shared in-flight flag before syncing, but only for a plain run with neither a
        // callback nor a forced flush.
        if (callback == null && !forceFlush) BackgroundRunner.inFlight.set(false);
        try {
            BackgroundRunner.runSync(context, forceFlush);
            if (callback == null) return;
        } catch (Throwable t) {
            try {
                Log.e("Waypoint", "Flush crashed", t);
            } finally {
                // The post sits in finally so that a failing log call cannot skip the callback.
                if (callback != null) BackgroundRunner.mainHandler.post(callback);
            }
            return;
        }
        BackgroundRunner.mainHandler.post(callback);
    }
}
