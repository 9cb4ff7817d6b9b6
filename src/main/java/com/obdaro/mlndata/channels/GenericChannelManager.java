/*
 * Builds a channel manager from a discovery's offer and the ids a UserChannelStore remembers, then
 * keeps the user's list and current channel in step with that store. createManager reconciles
 * stored ids with offered channels once. Afterwards setCurrentChannel and addChannel change the
 * list under the manager's lock and rewrite the whole store. The current channel lives in a
 * BehaviorSubject that replays it to each new observer.
 */
package com.obdaro.mlndata.channels;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * A ChannelManager over the channels a discovery offers, remembered in a UserChannelStore.
 */
public class GenericChannelManager<T extends ContentChannel> implements ChannelManager<T> {
    private final UserChannelStore store;
    private final List<T> channels;
    /**
     * Holds no value until one is set, so getCurrentChannel returns null only when the discovery
     * offered no channel.
     */
    private final BehaviorSubject<T> current = BehaviorSubject.create();

    private GenericChannelManager(UserChannelStore store, List<T> channels, @Nullable T currentChannel) {
        this.store = store;
        this.channels = channels;
        if (currentChannel != null) {
            current.onNext(currentChannel);
        }
    }

    /**
     * Emits one manager once the discovery's channels are known. Stored ids the discovery no
     * longer offers are dropped; with none left the user gets the discovery's first channel, and
     * a stored current id that is not among the user's channels gives the first of those.
     */
    public static <T extends ContentChannel> Observable<GenericChannelManager<T>> createManager(final ChannelDiscovery<T> discovery, final UserChannelStore store) {
        return discovery.getChannels().map(new Func1<List<T>, GenericChannelManager<T>>() {
            @Override
            public GenericChannelManager<T> call(List<T> offered) {
                final Map<String, T> byId = new LinkedHashMap<>();
                for (T channel : offered) {
                    byId.put(channel.getChannelId(), channel);
                }
                final List<T> mine = new ArrayList<>();
                // Keeps the stored order and skips ids no longer offered; example: offered a, b, c
                // with stored c, x gives the list c.
                for (String id : store.getChannelIds()) {
                    if (byId.containsKey(id)) {
                        mine.add(byId.get(id));
                    }
                }
                if (mine.isEmpty() && !offered.isEmpty()) {
                    mine.add(offered.get(0));
                }
                // Falls back to the first kept channel; in the example above, a stored current id
                // of x makes c current.
                T currentChannel = mine.isEmpty() ? null : mine.get(0);
                for (T channel : mine) {
                    if (channel.getChannelId().equals(store.getCurrentChannelId())) {
                        currentChannel = channel;
                    }
                }
                return new GenericChannelManager<>(store, mine, currentChannel);
            }
        });
    }

    @Override
    public synchronized List<T> getChannels() {
        return new ArrayList<>(channels);
    }

    @Nullable
    @Override
    public T getCurrentChannel() {
        return current.getValue();
    }

    @Override
    public Observable<T> observeCurrentChannel() {
        return current.asObservable();
    }

    @Override
    public void setCurrentChannel(T channel) {
        synchronized (this) {
            add(channel);
            save(channel);
        }
        // Emitted after the lock is released so observers run without holding it.
        current.onNext(channel);
    }

    @Override
    public synchronized void addChannel(T channel) {
        add(channel);
        // Rewrites the store with the unchanged current channel so the added id persists.
        save(getCurrentChannel());
    }

    /**
     * Ignores a channel whose id is already listed; new ones go to the end.
     */
    private void add(T channel) {
        for (T known : channels) {
            if (known.getChannelId().equals(channel.getChannelId())) {
                return;
            }
        }
        channels.add(channel);
    }

    private void save(@Nullable T currentChannel) {
        final List<String> ids = new ArrayList<>();
        for (T channel : channels) {
            ids.add(channel.getChannelId());
        }
        store.save(ids, currentChannel == null ? null : currentChannel.getChannelId());
    }
}
