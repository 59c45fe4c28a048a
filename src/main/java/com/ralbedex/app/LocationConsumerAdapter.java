package com.ralbedex.app;

import android.location.Location;

import java.util.function.Consumer;

/** Forwards a location to a {@link LocationFixConsumer}. */
public final class LocationConsumerAdapter implements Consumer<Location> {
    public final LocationFixConsumer delegate;

    public LocationConsumerAdapter(LocationFixConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void accept(Location fix) {
        // A null location is passed on as well.
        delegate.accept(fix);
    }
}
