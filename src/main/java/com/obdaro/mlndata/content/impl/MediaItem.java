/*
 * Holds a media item's type and its entries, with the entry list handed out read-only.
 */
package com.obdaro.mlndata.content.impl;

import java.util.Collections;
import java.util.List;

/**
 * A photo, video or audio attached to an article, with its entries (e.g. one per format).
 */
public class MediaItem {

    public enum MediaType {
        PHOTO,
        VIDEO,
        AUDIO
    }

    private MediaType type;
    private List<MediaEntry> entries;

    public MediaType getType() {
        return type;
    }

    public List<MediaEntry> getEntries() {
        // A missing list reads as empty; otherwise callers get an unmodifiable view.
        return entries == null ? Collections.<MediaEntry>emptyList() : Collections.unmodifiableList(entries);
    }
}
