package com.ralbedex.app;

import android.os.PowerManager;
import android.os.SystemClock;

import config.AppSettings;

/**
 * Wake-lock holding tasks of {@link TrackingService}: a shutdown, or the
 * periodic alarm.
 */
public final class ServiceAlarmRunnable implements Runnable {
    static final int RELEASE_AND_SHUTDOWN = 0;

    public final int mode;
    public final TrackingService service;
    public final PowerManager.WakeLock lock;

    public ServiceAlarmRunnable(TrackingService service, PowerManager.WakeLock lock, int mode) {
        this.service = service;
        this.lock = lock;
        this.mode = mode;
    }

    @Override
    public void run() {
        TrackingService s = service;
        PowerManager.WakeLock wl = lock;
        switch (mode) {
            case RELEASE_AND_SHUTDOWN:
                // The wake lock is released before shutting down.
                TrackingService.releaseWakeLock(wl);
                s.shutdownService();
                break;
            default: { // alarm
                // a recent fix only gets a sync; otherwise request a new fix
                long now = SystemClock.elapsedRealtime();
                long lastFix = s.lastFixTime;
                // A lastFixTime of 0 means no fix yet, so a new fix is always requested. The
                // window is 72000 ms per minute of interval; 10 minutes give 720000 ms.
                boolean due = lastFix != 0L
                    && now - lastFix
                        <= AppSettings.clampInterval(s.settings.prefs.getInt("intervalMinutes", 10)) * 720000L / 10L;
                if (due) {
                    // The releaser frees the wake lock only after the sync.
                    BackgroundRunner.enqueueSync(s, new WakeLockReleaser(wl, 2), true);
                } else {
                    s.requestSingleFix("alarm");
                    TrackingService.releaseWakeLock(wl);
                }
                break;
            }
        }
    }
}
