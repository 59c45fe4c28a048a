/*
 * Handles only the first result of a single-fix request, whether a fresh location or null after a
 * timeout, using a one-element flag array shared with its creator. It clears the service's
 * pending-fix state and falls back to a recent last-known location when none arrived. It then
 * either publishes the fix through TrackingService or, without a fix or when tracking is off,
 * queues a forced sync whose WakeLockReleaser frees the wake lock.
 */
package com.ralbedex.app;

import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.function.Consumer;

import shortcuts.AppUtils;

/**
 * Handles the outcome of a single location request, once: publishes the fix
 * or, without one, queues a sync.
 */
public final class LocationFixConsumer implements Consumer<Location> {
    public final TrackingService service;
    public final boolean[] fixedFlag; // set once the first result has been handled
    public final PowerManager.WakeLock wakeLock;
    public final String source;

    public LocationFixConsumer(TrackingService service, boolean[] fixedFlag,
            PowerManager.WakeLock wakeLock, String source) {
        this.service = service;
        this.fixedFlag = fixedFlag;
        this.wakeLock = wakeLock;
        this.source = source;
    }

    @Override
    public void accept(Location fresh) {
        TrackingService s = service;
        boolean[] fixed = fixedFlag;
        PowerManager.WakeLock wl = wakeLock;
        // Checking and setting the flag first means a late listener update after a timeout, or a
        // timeout after an update, returns here without touching the service or the wake lock.
        if (fixed[0]) { return; }
        fixed[0] = true;
        s.cancelPendingFix();
        s.fixInProgress = false;
        Location fix = fresh;
        // no fresh fix: fall back to the best last-known location of at most five minutes
        if (fix == null && s.locationManager != null
                && AppUtils.isLocationGranted(s)) {
            String[] providers = {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            for (String provider : providers) {
                try {
                    Location last = s.locationManager.getLastKnownLocation(provider);
                    if (last != null
                        && TrackingService.fixAgeMillis(last) <= 300000L) {
                        // Each candidate is compared against the best so far, which starts as
                        // null. Providers are tried in the order GPS, network, passive, and an
                        // exception from any one of them just skips that provider.
                        fix = TrackingService.pickBetterLocation(last, fix);
                    }
                } catch (Exception e) {}
            }
        }
        if (fix == null || !s.tracking) {
            Log.i("Waypoint", "No fix (" + source + ")");
            // On this path the wake lock is released only after the queued sync finishes, through
            // WakeLockReleaser.
            BackgroundRunner.enqueueSync(s, new WakeLockReleaser(wl, 0), true);
            return;
        }
        s.checkMockLocation(fix);
        // The stored location is whatever pickBetterLocation chooses between this fix and the
        // previous one, not simply the new fix.
        s.lastLocation = TrackingService.pickBetterLocation(fix, s.lastLocation);
        s.publishFix();
        TrackingService.releaseWakeLock(wl);
    }
}
