/*
 * Tests how Parameters.getBoolean and getInt read the values stored with set, and how they fall
 * back to the default the caller passes.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The host page's setParameter values, as the feature flags and numbers are read from them.
 */
public class ParametersTest {

    @Test
    public void flagsAndNumbersParseTheWayTheHostWritesThemAndFallBackToTheDefault() {
        Parameters params = new Parameters();
        // Each of these reads as true even when the default passed is false.
        String[] on = {"true", "TRUE", "1", "t"};
        // "yes" reads as false even though the default is true, so any value outside the true
        // spellings counts as false rather than as missing.
        String[] off = {"false", "0", "f", "yes"};
        for (String value : on) {
            params.set("print_feature", value);
            assertEquals(value, true, params.getBoolean("print_feature", false));
        }
        for (String value : off) {
            params.set("print_feature", value);
            assertEquals(value, false, params.getBoolean("print_feature", true));
        }
        // Setting null behaves like never setting the key: the default true comes back.
        params.set("print_feature", null);
        assertEquals(true, params.getBoolean("print_feature", true));
        assertEquals(false, params.getBoolean("search_feature", false));

        params.set("n", "12");
        assertEquals(12, params.getInt("n", 3));
        // A value that is not a number gives the default 3 instead of throwing.
        params.set("n", "twelve");
        assertEquals(3, params.getInt("n", 3));
        assertEquals(3, params.getInt("missing", 3));
    }
}
