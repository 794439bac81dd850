/*
 * Checks rules of the graphics helpers. These are colour parsing and formatting in GraphicsUtils,
 * the Bezier outline built from a flat polygon coordinate array, and a Quadtree used to find
 * overlapping bounds. Each test feeds small fixed inputs and compares the results with values
 * worked out by hand.
 */
package com.selririx.themescape.client.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GraphicsRulesTest {

    @Test
    public void schemeHexAndPaletteColoursParseAlike() {
        assertEquals(0x80336699, GraphicsUtils.toColor("0x80336699"));
        // Six-digit colours, with or without #, in either case, get full alpha FF added on top.
        assertEquals(0xFF0DF487, GraphicsUtils.toColor("0df487"));
        assertEquals(0xFF0DF487, GraphicsUtils.toColor("#0DF487"));
        int rgb = GraphicsUtils.toColor("0df487");
        // Integer.toHexString of an opaque colour gives eight digits, which parse back to the same
        // value.
        assertEquals(rgb, GraphicsUtils.toColor(Integer.toHexString(rgb)));
        assertNull(GraphicsUtils.parseColorProperty(" "));
        assertEquals(1f, GraphicsUtils.toAlpha(rgb), 0);
        assertEquals("rgb(13,244,135)", GraphicsUtils.toCssRgb(rgb));
        // Alpha 0.3 becomes 0x4D, which is 77 of 255, in the top byte, while the RGB bytes stay.
        assertEquals(0x4D0DF487, GraphicsUtils.toColorCode(rgb, 0.3f));
    }

    @Test
    public void bezierPolygonHasOneCurvePerEdgeEndingAtTheStart() {
        // Integer.MIN_VALUE after the four corners ends the points, so the trailing 0 is not read
        // as a corner.
        int[] square = {0, 0, 10, 0, 10, 10, 0, 10, Integer.MIN_VALUE, 0};
        double[] sharp = GraphicsUtils.computeBezierPolygon(square, 0);
        // Four edges, each a curve of six numbers (two control points and an end point), give 24.
        assertEquals(24, sharp.length);
        assertArrayEquals(new double[]{0, 0, 10, 0, 10, 0}, java.util.Arrays.copyOfRange(sharp, 0, 6), 0);
        // The last curve ends on the first corner, closing the shape.
        assertEquals(0, sharp[22], 0);
        assertEquals(0, sharp[23], 0);
        double[] round = GraphicsUtils.computeBezierPolygon(square, 0.5);
        // The first curve leaves (0,0) towards (10,0) with its control point pulled along the edge.
        assertEquals(1.25, round[0], 1e-9);
        assertEquals(-1.25, round[1], 1e-9);
        assertEquals(10, round[4], 0);
    }

    @Test
    public void quadtreeFindsOverlappingLabelsAcrossQuadrants() {
        Quadtree tree = new Quadtree(0, new AbstractGraphics.Bounds(0, 0, 400, 400));
        for (int i = 0; i < 40; i++) {
            // Forty 20x10 boxes, eight per row on a 50-unit grid, covering x 0..370 and y 0..210.
            tree.insert(new AbstractGraphics.Bounds((i % 8) * 50, (i / 8) * 50, 20, 10));
        }
        // This box spans x 190..215, crossing the x = 200 midline of the 400-wide root.
        AbstractGraphics.Bounds straddling = new AbstractGraphics.Bounds(190, 95, 25, 10);
        tree.insert(straddling);
        // The probe overlaps the straddling box and the grid box at (200,100), which gives the two
        // expected hits.
        AbstractGraphics.Bounds probe = new AbstractGraphics.Bounds(205, 100, 10, 5);
        List<AbstractGraphics.Bounds> candidates = tree.retrieve(new ArrayList<AbstractGraphics.Bounds>(), probe);
        int hits = 0;
        for (AbstractGraphics.Bounds b : candidates) {
            if (Quadtree.isIntersecting(b, probe)) {
                hits++;
            }
        }
        assertEquals(2, hits);
        // retrieve returns only candidates near the probe, fewer than all 41 inserted boxes.
        assertTrue(candidates.size() < 41);
        // Boxes that only share an edge do not count as intersecting.
        assertFalse(Quadtree.isIntersecting(new AbstractGraphics.Bounds(0, 0, 10, 10),
                new AbstractGraphics.Bounds(10, 0, 10, 10)));
    }
}
