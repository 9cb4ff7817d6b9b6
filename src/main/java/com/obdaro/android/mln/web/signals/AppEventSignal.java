/*
 * Holds the name of an event a page reported, set once in the constructor.
 */
package com.obdaro.android.mln.web.signals;

/**
 * The page reports an event of its own, by name.
 */
public class AppEventSignal {
    private final String name;

    public AppEventSignal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
