/*
 * Runnable holding an application context and a mode; running it starts analytics tracking with
 * source "app" in mode 0 and unregisters the device in any other mode.
 */
package com.ralbedex.app;

import android.content.Context;

public final class ContextTask implements Runnable {

    public final int mode;

    public final Context app;

    public ContextTask(Context app, int mode) {
        this.mode = mode;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Analytics.startTracking(app, "app");
                break;
            default:
                Analytics.unregisterDevice(app);
                break;
        }
    }
}
