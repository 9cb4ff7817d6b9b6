/*
 * Declares one geographic lookup taking latitude then longitude, answered through an observable.
 */
package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

/**
 * Finds the channel that serves a point; emits nothing when no channel does.
 */
public interface ChannelGeoLookup<T> {
    Observable<T> lookupChannelByGeo(double latitude, double longitude);
}
