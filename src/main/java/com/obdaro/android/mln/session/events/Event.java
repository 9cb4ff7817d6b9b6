/*
 * An immutable value for one recorded event. The constructor copies the attributes into an
 * ImmutableMap, so later changes to the caller's map don't show here, and null keys or values
 * throw.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * One thing the user did, as recorded by MLNSession: a name, when, and what it was about.
 */
public final class Event {
    private final String name;
    private final long timestamp;
    private final Map<String, String> attributes;

    public Event(String name, long timestamp, Map<String, String> attributes) {
        this.name = name;
        this.timestamp = timestamp;
        this.attributes = ImmutableMap.copyOf(attributes);
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // Leaves out the timestamp; MLNSession logs events in this form.
        return name + " " + attributes;
    }
}
