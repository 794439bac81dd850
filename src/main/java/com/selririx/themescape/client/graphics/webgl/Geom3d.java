/*
 * Finds where the line through two points crosses a plane given by its normal and a point on it.
 * The method uses the parametric form p1 + u*(p2 - p1).
 */
package com.selririx.themescape.client.graphics.webgl;

import javax.vecmath.Vector3f;

public class Geom3d {

	public static Vector3f computePlaneLineInteresection (
			Vector3f planeNormal, 
			Vector3f pointOnThePlane, 
			Vector3f pointOnTheLine1,
			Vector3f pointOnTheLine2) {

			
			Vector3f p1p2 = new Vector3f(pointOnTheLine2);
			p1p2.sub(pointOnTheLine1);

			float denominator = planeNormal.dot(p1p2);
			
			// A near-zero denominator means the line is parallel to the plane, which includes
			// lying in it, so null is returned.
			if (Math.abs(denominator) < 1.0e-10) {
				return null;
			}
			
	        Vector3f p1p3 = new Vector3f(pointOnThePlane);
	        p1p3.sub(pointOnTheLine1);
	        
	        float numerator = planeNormal.dot(p1p3);
	        
	        // u is 0 at the first point and 1 at the second. For example, normal (0,1,0), plane
	        // point (0,0,0), p1 (0,2,0) and p2 (0,-2,0) give -2 / -4 = 0.5 and the result (0,0,0).
	        float u = numerator / denominator;
	        
	        // The new p1p2 vector is reused as the result, so none of the inputs are changed.
	        p1p2.scale(u);
	        p1p2.add(pointOnTheLine1);

	        return p1p2;
	}
	
}
