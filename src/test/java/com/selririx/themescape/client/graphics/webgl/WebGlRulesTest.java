/*
 * Checks 3-D geometry helpers: where a line meets a plane, and whether the terrain's triangle
 * strip tiles its grid exactly once with valid barycentric corners.
 */
package com.selririx.themescape.client.graphics.webgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class WebGlRulesTest {

    @Test
    public void aViewRayMeetsTheGroundPlaneBeyondItsEnds() {
        Vector3f up = new Vector3f(0, 1, 0), origin = new Vector3f(0, 0, 0);
        // The line through (1,4,2) and (2,2,3) drops 2 in y per step, so it reaches y = 0 two
        // steps past the first point, at (3,0,4), beyond both given points.
        Vector3f hit = Geom3d.computePlaneLineInteresection(up, origin, new Vector3f(1, 4, 2), new Vector3f(2, 2, 3));
        assertEquals(3, hit.x, 1e-6);
        assertEquals(0, hit.y, 1e-6);
        assertEquals(4, hit.z, 1e-6);
        // A line lying parallel to the plane has no crossing, so null comes back.
        assertNull(Geom3d.computePlaneLineInteresection(up, origin, new Vector3f(0, 1, 0), new Vector3f(5, 1, 0)));
    }

    /**
     * The terrain's triangle strip covers the whole -1..1 square once, and each triangle's corners
     * have the three different barycentric corners (the wireframe's edges).
     */
    @Test
    public void theTerrainStripCoversTheGridOnce() {
        for (int[] size : new int[][]{{4, 3}, {5, 6}}) {
            EnhancedMeshData grid = EnhancedMeshFactory.makeTerrainGrid(size[0], size[1], true);
            float[] v = grid.getVertices();
            float[] bc = grid.getBarycentric();
            int[] strip = grid.getTriangles();
            double area = 0;
            Set<String> seen = new HashSet<String>();
            // Each run of three strip indices is a triangle; the zero-area ones that join rows are
            // skipped below.
            for (int i = 2; i < strip.length; i++) {
                int a = strip[i - 2], b = strip[i - 1], c = strip[i];
                assertTrue(Math.max(a, Math.max(b, c)) < size[0] * size[1]);
                // Twice the signed area is taken from x and z, since the grid lies on the ground
                // plane.
                double twice = (v[3 * b] - v[3 * a]) * (v[3 * c + 2] - v[3 * a + 2])
                        - (v[3 * c] - v[3 * a]) * (v[3 * b + 2] - v[3 * a + 2]);
                if (Math.abs(twice) < 1e-9) {
                    continue;
                }
                int[] sorted = {a, b, c};
                Arrays.sort(sorted);
                // A repeated vertex set would mean a triangle is drawn twice.
                assertTrue("twice " + Arrays.toString(sorted), seen.add(Arrays.toString(sorted)));
                area += Math.abs(twice) / 2;
                for (int k = 0; k < 3; k++) {
                    // Each barycentric component summing to 1 over the three corners means the
                    // corners carry three different unit vectors.
                    assertEquals(1, bc[3 * a + k] + bc[3 * b + k] + bc[3 * c + k], 0);
                }
            }
            // The -1..1 square has area 4, so a gap in the strip shows up here.
            assertEquals(4, area, 1e-3);
            // A grid of w by h vertices has (w-1)(h-1) cells of two triangles each; 4 by 3 gives
            // 12.
            assertEquals(2 * (size[0] - 1) * (size[1] - 1), seen.size());
        }
    }
}
