/*
 * Checks that OverlayList merges a replaceable base list with overlay items pinned to absolute
 * positions, reading the merged list back through size and get.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Stream ads (overlays) keep their adapter positions over the articles (base). */
public class OverlayListTest {

    @Test
    public void overlaysHoldTheirPositionsOverTheBase() {
        OverlayList<String> list = new OverlayList<>();
        list.updateBase(Arrays.asList("a", "b", "c"));
        list.insertOverlay(1, "X");
        // X at position 1 sits between a and b.
        assertEquals(Arrays.asList("a", "X", "b", "c"), contents(list));
        // An insert before an overlay moves it down, as the adapter's notifyItemInserted says.
        list.insertOverlay(0, "Y");
        assertEquals(Arrays.asList("Y", "a", "X", "b", "c"), contents(list));
        // A refreshed base keeps the overlays where they were; one past the base's end follows it.
        list.updateBase(Arrays.asList("d", "e", "f", "g"));
        // Y and X stay at 0 and 2, and the four new base items fill the remaining positions in
        // order.
        assertEquals(Arrays.asList("Y", "d", "X", "e", "f", "g"), contents(list));
        list.updateBase(Arrays.asList("h"));
        list.insertOverlay(7, "Z");
        // After the base shrinks to h the list is Y, h, X, so Z asked for at 7 lands at the end,
        // position 3.
        assertEquals(Arrays.asList("Y", "h", "X", "Z"), contents(list));
    }

    private static List<String> contents(OverlayList<String> list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.get(i));
        }
        return result;
    }
}
