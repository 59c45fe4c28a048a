package com.ralbedex.app;

import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

/**
 * Reacts to a network becoming available, for {@link MainActivity} or
 * {@link TrackingService}, chosen by {@code mode}.
 */
public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    static final int ON_AVAILABLE = 0;

    public final int mode;
    public final ContextWrapper context;

    public NetworkAvailableCallback(ContextWrapper context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void onAvailable(Network network) {
        switch (mode) {
            case ON_AVAILABLE:
                // retry the failed page shortly after the network is back
                ((MainActivity) context).handler.postDelayed(
                        new MultiActionRunnable(MultiActionRunnable.ON_NETWORK, this), 800L);
                break;
            default: {
                TrackingService s = (TrackingService) context;
                Handler h = s.mainHandler;
                ServiceActionRunnable restart = s.restartUpdatesTask;
                // Removing before posting collapses repeated callbacks within 3 s into one run.
                h.removeCallbacks(restart);
                h.postDelayed(restart, 3000L); // a moment after the transition
                break;
            }
        }
    }
}
