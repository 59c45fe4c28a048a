/*
 * Passes every location from a continuous update subscription to TrackingService.onLocation,
 * including each entry of a batched delivery. Provider and status changes are ignored.
 */
package com.ralbedex.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;

/** Forwards location updates to {@link TrackingService#onLocation}. */
public final class LocationListenerAdapter implements LocationListener {
    public final TrackingService service;

    public LocationListenerAdapter(TrackingService service) {
        this.service = service;
    }

    @Override public void onLocationChanged(Location loc) { TrackingService.onLocation(service, loc); }
    @Override public void onLocationChanged(List<Location> list) {
        // A batch is unpacked one location at a time, so onLocation sees the entries in delivery
        // order.
        for (Location l : list) { TrackingService.onLocation(service, l); }
    }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
