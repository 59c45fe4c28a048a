package com.ralbedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards a broadcast to {@code payload}, chosen by {@code mode}. */
public final class ServiceBroadcastReceiver extends BroadcastReceiver {
    static final int ON_GPS_STATE = 0;

    public final int mode;
    public final Object payload;

    public ServiceBroadcastReceiver(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Mode 0 forwards to the service's GPS handling; any other mode does nothing.
        switch (mode) {
            case ON_GPS_STATE:
                ((TrackingService) payload).handleGpsState();
                break;
            default:
                break;
        }
    }
}
