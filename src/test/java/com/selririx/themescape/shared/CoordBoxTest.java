/*
 * JUnit checks of CoordBox geometry: normalizing, scaling, clamping into extents, inclusive hit
 * and overlap tests against points, boxes and polygons, and grid snapping.
 */
package com.selririx.themescape.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordBoxTest {

    @Test
    public void normalizeFlipsNegativeSizeKeepingTheArea() {
        // Corners (10, 20) and (6, 5) give origin (6, 5), width 10 - 6 = 4 and height 20 - 5 = 15.
        CoordBox box = new CoordBox(new CoordPoint(10, 20), new CoordPoint(6, 5));
        box.normalize();
        assertEquals(new CoordBox(6, 5, 4, 15), box);
    }

    @Test
    public void scaleGrowsAboutTheCentre() {
        CoordBox box = new CoordBox(0, 0, 10, 20);
        box.scale(2);
        // The centre (5, 10) stays put while the size doubles, so the origin moves back by half
        // the old size.
        assertEquals(new CoordBox(-5, -10, 20, 40), box);
        assertEquals(5, box.getCenter().getX(), 0);
    }

    @Test
    public void constrainPullsTheBoxInsideTheExtentsAndKeepsMinimumSize() {
        CoordBox extents = new CoordBox(0, 0, 100, 100);
        CoordBox box = new CoordBox(90, -5, 2, 30);
        box.constrain(extents, 10, 10);
        // Width 2 rises to the minimum 10 and so reaches exactly x = 100, while y = -5 moves down
        // to 0.
        assertEquals(new CoordBox(90, 0, 10, 30), box);
        CoordBox tooBig = new CoordBox(-50, -50, 300, 300);
        tooBig.constrain(extents, 10, 10);
        assertEquals(extents, tooBig);
    }

    @Test
    public void boundsAreInclusive() {
        CoordBox box = new CoordBox(10, 10, 10, 10);
        assertTrue(box.contains(20, 20));
        assertFalse(box.contains(20.5, 20));
        // One coordinate sits in the upper 16 bits and the other in the lower 16; 21 is one past
        // the far edge at 20.
        assertTrue(box.contains((20 << 16) | 10));
        assertFalse(box.contains((21 << 16) | 10));
        assertTrue(box.overlaps(new CoordBox(20, 20, 5, 5)));
        assertFalse(box.overlaps(new CoordBox(21, 0, 5, 50)));
        assertTrue(box.contains(new CoordBox(box)));
    }

    @Test
    public void polygonTests() {
        // Flat x, y pairs for the vertices (0, 0), (100, 0) and (0, 100), so the slanted edge is x
        // + y = 100.
        int[] triangle = {0, 0, 100, 0, 0, 100};
        assertTrue(new CoordBox(5, 5, 10, 10).inside(triangle));
        assertFalse(new CoordBox(60, 60, 10, 10).inside(triangle));
        assertTrue(new CoordBox(40, 40, 30, 30).overlaps(triangle));
        assertFalse(new CoordBox(80, 80, 10, 10).overlaps(triangle));
        assertTrue(new CoordBox(-1, -1, 2, 2).containsAny(triangle));
        assertFalse(new CoordBox(-1, -1, 2, 2).containsAll(triangle));
    }

    @Test
    public void snapToGridFollowsTheMomentum() {
        CoordBox box = new CoordBox(17, 17, 26, 14);
        // The edges move from 17..43 to 10..40 across and from 17..31 to 20..30 down.
        box.snapToGrid(10, 10, 1, -1);
        assertEquals(new CoordBox(10, 20, 30, 10), box);
        assertArrayEquals(new int[]{10, 20, 40, 20, 40, 30, 10, 30}, box.getCoords());
    }
}
