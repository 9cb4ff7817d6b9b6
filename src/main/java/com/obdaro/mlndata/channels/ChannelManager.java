package com.obdaro.mlndata.channels;

import android.support.annotation.Nullable;

import java.util.List;

import rx.Observable;

/**
 * The user's channels and the current one among them.
 */
public interface ChannelManager<T extends ContentChannel> {
    /** The user's channels in the order they were added. */
    List<T> getChannels();

    /** Null only when the service offers no channel at all. */
    @Nullable
    T getCurrentChannel();

    /** Emits the current channel, then each new current channel. */
    Observable<T> observeCurrentChannel();

    /** Makes the channel current, adding it to the user's channels if it is new. */
    void setCurrentChannel(T channel);

    /** Adds the channel unless one with its id is there already. */
    void addChannel(T channel);
}
