/*
 * Checks ModifiableURL: tryParse gives an Optional that is absent for null or relative input, and
 * replaceFirstMatchingValue rewrites only the first query value equal to the placeholder.
 */
package com.obdaro.utils.url;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ModifiableURLTest {

    @Test
    public void replacesOnlyTheFirstMatchingValue() {
        ModifiableURL url = ModifiableURL.tryParse("https://w.example/map?lat=_LATITUDE_&z=3&again=_LATITUDE_&flag#top").get();
        url.replaceFirstMatchingValue("_LATITUDE_", "45.5 N");
        url.replaceFirstMatchingValue("_POSTAL_CODE_", "10001");
        // Only lat changes, with its value form-encoded (space to +). again keeps its placeholder,
        // and the valueless flag and the #top fragment survive. _POSTAL_CODE_ has no match, so it
        // changes nothing.
        assertEquals("https://w.example/map?lat=45.5+N&z=3&again=_LATITUDE_&flag#top", url.toString());
    }

    @Test
    public void unparseableIsAbsent() {
        assertFalse(ModifiableURL.tryParse("/relative?lat=_LATITUDE_").isPresent());
        assertFalse(ModifiableURL.tryParse(null).isPresent());
    }
}
