/*
 * Releases the given wake lock through TrackingService.releaseWakeLock when run.
 * LocationFixConsumer and ServiceAlarmRunnable pass it as the completion of a queued sync. Kind 0,
 * kind 1 and any other value all take the same release.
 */
package com.ralbedex.app;

import android.os.PowerManager;

/** Releases a wake lock through {@link TrackingService#releaseWakeLock}. */
public final class WakeLockReleaser implements Runnable {
    private static final int RELEASE = 0;
    private static final int RELEASE_TOO = 1;

    public final int kind;
    public final PowerManager.WakeLock lock;

    public WakeLockReleaser(PowerManager.WakeLock lock, int kind) {
        this.lock = lock;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case RELEASE: TrackingService.releaseWakeLock(lock); break;
            case RELEASE_TOO: TrackingService.releaseWakeLock(lock); break;
            default: TrackingService.releaseWakeLock(lock); break;
        }
    }
}
