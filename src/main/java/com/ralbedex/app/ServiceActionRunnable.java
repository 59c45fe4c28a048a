/*
 * Wraps single TrackingService operations as Runnables so they can be posted or scheduled on a
 * handler, with kind choosing the operation. The operations are starting or restarting continuous
 * updates, requesting a one-off fix tagged by its trigger, posting status, entering the
 * foreground, stopping tracking, shutting down, and publishing the latest fix.
 */
package com.ralbedex.app;

import shortcuts.AppUtils;

/**
 * Runs one of several {@link TrackingService} actions, chosen by {@code kind}.
 */
public final class ServiceActionRunnable implements Runnable {
    static final int START = 0;
    static final int FIX_ON_START = 1;
    static final int POST_STATUS = 2;
    static final int FIX_ON_GPS_ON = 3;
    static final int START_FOREGROUND = 4;
    static final int STOP_TRACKING = 5;
    static final int STOP_SERVICE = 6;
    static final int PUBLISH_FIX = 7;

    public final int kind;
    public final TrackingService service;

    public ServiceActionRunnable(TrackingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case START: TrackingService.startLocationUpdates(service); break;
            case FIX_ON_START: service.requestSingleFix("start"); break;
            case POST_STATUS: service.postStatusUpdate(); break;
            case FIX_ON_GPS_ON: service.requestSingleFix("gps-on"); break;
            case START_FOREGROUND:
                // The foreground is entered only while tracking is on and not suppressed, so a
                // delayed post that runs after tracking stopped does nothing.
                if (service.tracking && !service.suppressForeground) {
                    AppUtils.startForegroundCompat(service, TrackingService.NOTIF_TRACKING,
                        service.buildTrackingNotification());
                }
                break;
            case STOP_TRACKING:
                // The pending fix is cancelled first, then the listener is removed and
                // lastLocation cleared. A failing removeUpdates is ignored, so the location is
                // still cleared.
                service.cancelPendingFix();
                if (service.locationManager != null) {
                    try { service.locationManager.removeUpdates(service.locationListener); } catch (Exception e) {}
                }
                service.lastLocation = null;
                break;
            case STOP_SERVICE: service.shutdownService(); break;
            case PUBLISH_FIX: service.publishFix(); break;
            default: // restart location updates while tracking
                if (service.tracking) {
                    TrackingService.startLocationUpdates(service);
                }
                break;
        }
    }
}
