/*
 * Declares the id and display name every channel type exposes.
 */
package com.obdaro.mlndata.channels;

/**
 * A channel of content a user can follow, known by its id.
 */
public interface ContentChannel {
    String getChannelId();

    String getName();
}
