/*
 * Adapts a LocationListener to LocationFixConsumer so that a one-shot location request can deliver
 * its result. The consumer's own once-flag ignores any update after the first.
 */
package com.ralbedex.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** Forwards a location update to a {@link LocationFixConsumer}. */
public final class SingleLocationListener implements LocationListener {
    public final LocationFixConsumer delegate;

    public SingleLocationListener(LocationFixConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The provider and status callbacks below are empty, so only location delivery reaches the
        // consumer.
        delegate.accept(location);
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
