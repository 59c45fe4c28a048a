/*
 * Turns each tracking alarm broadcast into an ACTION_TICK start of TrackingService as a foreground
 * service, so the service does its periodic work; a start the system refuses is logged and that
 * tick is dropped.
 */
package com.ralbedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** Receives the tracking alarm and delivers it to {@link TrackingService} as ACTION_TICK. */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent tick = new Intent(context, TrackingService.class).setAction(TrackingService.ACTION_TICK);
        try {
            ContextCompat.startForegroundService(context, tick);
        } catch (Exception e) {
            Log.w("RalbeDex", "Alarm tick not delivered", e);
        }
    }
}
