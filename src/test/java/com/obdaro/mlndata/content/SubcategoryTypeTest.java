/*
 * Checks that SubcategoryType.getType, which reads a type from its id string, and getTypeId agree
 * for every type except UNKNOWN, whose id is -1. It also checks that odd ids fall to UNKNOWN.
 */
package com.obdaro.mlndata.content;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SubcategoryTypeTest {

    @Test
    public void idsRoundTripExceptUnknown() {
        for (SubcategoryType type : SubcategoryType.values()) {
            if (type != SubcategoryType.UNKNOWN) {
                assertEquals(type, SubcategoryType.getType(Integer.toString(SubcategoryType.getTypeId(type))));
            }
        }
        assertEquals(-1, SubcategoryType.getTypeId(SubcategoryType.UNKNOWN));
    }

    @Test
    public void oddIds() {
        assertEquals(SubcategoryType.SLIDESHOW, SubcategoryType.getType("5"));
        // Id 5 is accepted as SLIDESHOW, but the id written back for it is 26.
        assertEquals(26, SubcategoryType.getTypeId(SubcategoryType.getType("5")));
        // A null, empty, padded, non-numeric or unassigned id gives UNKNOWN; the leading space in
        // " 31" is not trimmed.
        for (String odd : new String[]{null, "", " 31", "abc", "99"}) {
            assertEquals(SubcategoryType.UNKNOWN, SubcategoryType.getType(odd));
        }
    }
}
