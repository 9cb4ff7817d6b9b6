/*
 * Declares one asynchronous call that delivers a service's whole channel list at once.
 */
package com.obdaro.mlndata.channels;

import java.util.List;

import rx.Observable;

/**
 * Finds the channels a service offers; the first one is the default.
 */
public interface ChannelDiscovery<T extends ContentChannel> {
    Observable<List<T>> getChannels();
}
