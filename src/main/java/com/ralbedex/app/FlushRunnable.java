package com.ralbedex.app;

import android.content.Context;
import android.os.Handler;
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
        Context ctx = context;
        Handler mainHandler = BackgroundRunner.mainHandler;
        Runnable cont = callback;
        boolean forced = forceFlush;
        // With no callback and no force, the in-flight flag is cleared before syncing so a new
        // request can queue meanwhile.
        if (cont == null && !forced) BackgroundRunner.inFlight.set(false);
        try {
            BackgroundRunner.runSync(ctx, forced);
            // Without a callback there is nothing to post.
            if (cont == null) return;
        } catch (Throwable t) {
            try {
                Log.e("Waypoint", "Flush crashed", t);
            } finally {
                // Posted in finally so the callback runs even if logging throws.
                if (cont != null) mainHandler.post(cont);
            }
            return;
        }
        mainHandler.post(cont);
    }
}
