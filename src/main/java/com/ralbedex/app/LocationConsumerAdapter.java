package com.ralbedex.app;

import android.location.Location;

import java.util.function.Consumer;

/** Forwards a location to a {@link LocationFixConsumer}. */
public final class LocationConsumerAdapter implements Consumer {
    public final LocationFixConsumer delegate;

    public LocationConsumerAdapter(LocationFixConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void accept(Object fixArg) {
        // A non-Location argument throws ClassCastException; null is passed on.
        delegate.accept((Location) fixArg);
    }
}
