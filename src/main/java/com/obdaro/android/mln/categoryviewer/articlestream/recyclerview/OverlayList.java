/*
 * Keeps the base list and a position-sorted map of overlays. It rebuilds one combined list after
 * each change, so size and get are plain lookups.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A base list with overlay items placed at fixed positions of the combined list; base items fill
 * the other positions in order. An overlay keeps its position when the base is replaced; one past
 * the end of the base follows the last base item.
 */
public class OverlayList<T> {
    private List<T> base = Collections.emptyList();
    /**
     * Keys are positions in the combined list; the TreeMap iterates them in ascending order, which
     * combine relies on.
     */
    private final TreeMap<Integer, T> overlays = new TreeMap<>();
    private List<T> combined = Collections.emptyList();

    public void updateBase(List<T> items) {
        // Stored as given; the combined list reflects it only as of this call.
        base = items;
        combine();
    }

    /**
     * Inserts at position like a list insert: the overlays at or after it move down one.
     */
    public void insertOverlay(int position, T item) {
        // Keys are shifted from the highest down, so each move lands on a key already moved away.
        // A copy of the keys is iterated because the map changes meanwhile. Example: with overlays
        // at 2 and 3, inserting at 2 moves them to 3 and 4 and puts the new item at 2.
        for (Integer key : new ArrayList<>(overlays.tailMap(position, true).descendingKeySet())) {
            overlays.put(key + 1, overlays.remove(key));
        }
        overlays.put(position, item);
        combine();
    }

    public int size() {
        return combined.size();
    }

    public T get(int position) {
        return combined.get(position);
    }

    private void combine() {
        List<T> result = new ArrayList<>(base.size() + overlays.size());
        Iterator<T> baseItems = base.iterator();
        for (Map.Entry<Integer, T> overlay : overlays.entrySet()) {
            // Base items fill up to the overlay's position; when the base runs out first, the
            // overlay follows the last base item. Base [a, b] with overlay X at 1 and Y at 5 gives
            // [a, X, b, Y].
            while (result.size() < overlay.getKey() && baseItems.hasNext()) {
                result.add(baseItems.next());
            }
            result.add(overlay.getValue());
        }
        while (baseItems.hasNext()) {
            result.add(baseItems.next());
        }
        combined = result;
    }
}
