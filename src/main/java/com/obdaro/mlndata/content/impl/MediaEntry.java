/*
 * Holds one entry's URL and title, exposed through getters and never changed here.
 */
package com.obdaro.mlndata.content.impl;

/**
 * One playable or viewable file of a media item.
 */
public class MediaEntry {

    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
