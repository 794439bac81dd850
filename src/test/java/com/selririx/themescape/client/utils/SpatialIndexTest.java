/*
 * Tests SingleAxisSortedArrayIndex. Items are added with an x, a y and a value, and build is
 * called before any query. findNearestLeft, Right, Above and Below each return the nearest item on
 * that side of a point, and findNearest returns the nearest item inside a window. A query with no
 * match returns null rather than an empty result.
 */
package com.selririx.themescape.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpatialIndexTest {

    /**
     * Items sit around the centre at (100, 100), one or two on each side, none exactly in line.
     */
    private static SingleAxisSortedArrayIndex<String> index() {
        SingleAxisSortedArrayIndex<String> index = new SingleAxisSortedArrayIndex<String>();
        index.add(100, 100, "centre");
        index.add(60, 105, "near left");
        index.add(20, 100, "far left");
        index.add(150, 90, "right");
        index.add(100, 40, "above");
        index.add(104, 170, "below");
        index.build();
        return index;
    }

    @Test
    public void arrowKeysFindTheNearestNeighbourInEachDirection() {
        SingleAxisSortedArrayIndex<String> index = index();
        // "near left" at (60, 105) wins over "far left" at (20, 100), even though it is 5 off in
        // y, because it is 40 away in x rather than 80.
        assertEquals("near left", index.findNearestLeft(100, 100, 1).get());
        assertEquals("right", index.findNearestRight(100, 100, 1).get());
        assertEquals("above", index.findNearestAbove(100, 100, 1).get());
        assertEquals("below", index.findNearestBelow(100, 100, 1).get());
        // Nothing lies left of x = 20, so the result is null.
        assertNull(index.findNearestLeft(20, 100, 1));
    }

    @Test
    public void upAndDownNeverReturnTheItemItselfWhenAnotherSharesItsX() {
        // All three items share x = 100, so these queries show that the centre item is not
        // returned for its own position.
        SingleAxisSortedArrayIndex<String> index = new SingleAxisSortedArrayIndex<String>();
        index.add(100, 100, "centre");
        index.add(100, 50, "above");
        index.add(100, 150, "below");
        index.build();
        assertEquals("below", index.findNearestBelow(100, 100, 1).get());
        assertEquals("above", index.findNearestAbove(100, 100, 1).get());
    }

    @Test
    public void nearestWithinTheWindowByManhattanDistance() {
        SingleAxisSortedArrayIndex<String> index = index();
        // From (97, 103), the centre is 3 + 3 = 6 away, inside the 10 by 10 window.
        assertEquals("centre", index.findNearest(97, 103, 10, 10).get());
        // From (130, 130), no item is within 10 on both axes; the closest, "right" at (150, 90),
        // is 20 away in x.
        assertNull(index.findNearest(130, 130, 10, 10));
    }
}
