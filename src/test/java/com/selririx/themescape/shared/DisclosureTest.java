/*
 * Checks DisclosureConstants' base level and its two-way mapping between viewport area and
 * disclosure, plus clamping a DisclosureRange into bounds.
 */
package com.selririx.themescape.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisclosureTest {

    private static DisclosureConstants constants(int maxDisclosure, int maxDocuments, int threshold) {
        DisclosureConstants constants = new DisclosureConstants();
        constants.setMaxDisclosure(maxDisclosure);
        constants.setMaxDocuments(maxDocuments);
        constants.setVisibleDocsThreshold(threshold);
        return constants;
    }

    @Test
    public void baseDisclosureAndViewportDisclosure() {
        DisclosureConstants constants = constants(65535, 1000000, 500);
        assertEquals(32, constants.getBaseDisclosure());
        CoordBox extents = new CoordBox(0, 0, 65536, 65536);
        assertEquals(32, constants.areaToDisclosure(extents, extents));
        // A viewport with half the side length has a quarter of the extents' area, so the
        // disclosure is four times the base: 32 × 4 = 128.
        assertEquals(128, constants.areaToDisclosure(new CoordBox(0, 0, 32768, 32768), extents));
        // The area comes back as a long, because the full extents alone cover 65536² = 2^32, which
        // does not fit in an int.
        assertEquals(32768L * 32768, constants.disclosureToArea(128, extents));
    }

    @Test(expected = ArithmeticException.class)
    public void fewerDocumentsThanTheThresholdHaveNoLevels() {
        constants(1000, 10, 100).getBaseDisclosure();
    }

    @Test
    public void rangeIsClampedIntoBaseAndMax() {
        DisclosureRange range = new DisclosureRange(0, 5000);
        range.constrain(32, 1000);
        // Start 0 is raised to the base 32, and end 5000 is lowered to the maximum 1000.
        assertEquals(new DisclosureRange(32, 1000), range);
        DisclosureRange inside = new DisclosureRange(0, 500);
        inside.constrain(32, 1000);
        assertEquals(500, inside.getEnd());
    }
}
