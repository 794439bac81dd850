package com.selririx.themescape.client.utils;

import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

/**
 * Shapes are flat int arrays of alternating x and y, one pair per vertex. The edge from the last
 * vertex back to the first is implied.
 */
public class GeomUtils {
	/**
	 * Only the first p points decide the winding, but the reversal always covers the whole array.
	 */
	public static void normalize(int[] xy, int p) {
		if(!isClockwise(xy, p)) reverse(xy);
	}
	
	/**
	 * Swaps whole x,y pairs end to end and keeps each pair's own order. With an odd point count
	 * the middle pair swaps with itself, so (0,0),(1,0),(1,1) becomes (1,1),(1,0),(0,0).
	 */
	public static void reverse(int[] xy) {
		for(int i = 0; i < xy.length/2; i += 2) {
			int x = xy[i];
			int y = xy[i+1];
			
			xy[i]					= xy[xy.length-i-2];
			xy[i+1]					= xy[xy.length-i-1];
			xy[xy.length-i-2]		= x;
			xy[xy.length-i-1]		= y;
		}
	}
	
	/**
	 * Sums (x1-x2)*(y1+y2) over the first p vertices plus the closing edge. A zero sum, as for a
	 * degenerate shape, counts as clockwise. The square (0,0),(1,0),(1,1),(0,1) gives 0+0+2+0 = 2,
	 * so the result is true.
	 */
	public static boolean isClockwise(int[] xy, int p) {
		long sum = 0; // careful to avoid integer overflow
		long x1 = xy[0];
		long y1 = xy[1];
		// p counts points, which is p*2 slots. The cap makes a too large p use every point.
		int stop = Math.min(p*2, xy.length);
		
		for(int i = 2; i < stop; i += 2) {
			long x2 = xy[i];
			long y2 = xy[i+1];
			
			sum += (x1-x2)*(y1+y2);
			
			x1 = x2;
			y1 = y2;
		}
		// Closing edge from the last counted vertex back to the first.
		sum += (x1-xy[0])*(y1+xy[1]);
		return sum >= 0;
	}
	
	/**
	 * Shoelace formula computed in double, so large coordinates cannot overflow. Fewer than three
	 * points gives 0, and the result is always non-negative.
	 */
	public static double area(int[] xy) {
		double area = 0;
		if(xy.length < 6) return 0;
		
		// Starting from the last vertex makes the first iteration the closing edge.
		double xx = xy[xy.length-2];
		double yy = xy[xy.length-1];
		
		for(int i = 0; i < xy.length; i += 2) {
			double x = xy[i];
			double y = xy[i+1];
			
			area += (xx+x)*(yy-y);
			
			xx = x;
			yy = y;
		}
		
		return Math.abs(area/2);
	}

	public static boolean inside(int[] xy, CoordPoint pt) {
		return inside(xy, pt.getX(), pt.getY());
	}
	
	/**
	 * Return bounding rectangle (inclusive) of an xy array of a shape.
	 * 
	 * @param xy An array of xy (points) coordinates of the shape.
	 * @return bounding rectangle (MaxX and MaxY inclusive).
	 */
	public static CoordBox bounds(int[] xy) {
		// The assert runs only with assertions enabled. A single point gives a box of zero size.
		assert(xy != null && xy.length >= 2);
		
		CoordBox b = new CoordBox(xy[0], xy[1], xy[0], xy[1]);
		
		for(int i = 2; i < xy.length; i += 2) {
			if(xy[i] < b.getX()) b.setX(xy[i]);
			if(xy[i] > b.getMaxX()) b.setMaxX(xy[i]);
			
			if(xy[i+1] < b.getY()) b.setY(xy[i+1]);
			if(xy[i+1] > b.getMaxY()) b.setMaxY(xy[i+1]);
		}
		
		return b;
	}
	
	/**
	 * Crossing-number test: counts the edges crossed by a ray from the point toward larger x. An
	 * odd count means inside.
	 */
	public static boolean inside(int[] xy, double x, double y) {
		int counter = 0;
		
		int x1 = xy[0];
		int y1 = xy[1];
		int n = xy.length/2;
		for(int i=1; i<=n; i++) {
			// i%n wraps the final index to 0, which closes the shape.
			int x2 = xy[(i%n)*2];
			int y2 = xy[(i%n)*2+1];
			
			// The half-open range (min, max] makes a ray through a vertex shared by two edges
			// count only once.
			if(y > Math.min(y1, y2)) {
				if(y <= Math.max(y1, y2)) {
					if(x <= Math.max(x1, x2)) {
						// Horizontal edges cannot be crossed, and they would divide by zero below.
						if(y1 != y2) {
							double xinters = (y-y1)*(x2-x1)/(y2-y1)+x1;
							if(x1 == x2 || x <= xinters) counter++;
						}
					}
				}
			}
      
			x1 = x2;
			y1 = y2;
	    }
	 
	    return (counter % 2 != 0);
	}

	/**
	 * Find minimum squared distance of a point from the edges of a shape. No hit normalization is done.
	 * 
	 * @param xy An array of xy (points) coordinates of the shape.
	 * @param pt The point from which the distance is checked.
	 * @param nearest Pass a valid CoordPoint and the nearest point will be passed back.
	 * Pass null if you don't care.
	 * @return The minimum squared distance of the point from the edges of the shape.
	 */
	public static double squareDistance(int[] xy, CoordPoint pt, CoordPoint nearest) {
		return squareDistance(xy, pt.getX(), pt.getY(), nearest);
	}
	
	/**
	 * Find minimum squared distance of a point from the edges of a shape. No hit normalization is done.
	 * 
	 * @param xy An array of xy (points) coordinates of the shape.
	 * @param x Point x.
	 * @param y Point y.
	 * @param nearest Pass a valid CoordPoint and the nearest point will be passed back.
	 * Pass null if you don't care.
	 * @return The minimum squared distance of the point from the edges of the shape.
	 */
	public static double squareDistance(int[] xy, double x, double y, CoordPoint nearest) {
		int x1 = xy[0];
		int y1 = xy[1];
		int n = xy.length/2;
		double minDist = Double.MAX_VALUE;
		// Scratch point. nearest is copied only when an edge beats the minimum, so it ends up on
		// the closest edge.
		CoordPoint pt = nearest != null ? new CoordPoint(0, 0) : null;
		
		for(int i=1; i<=n; i++) {
			int x2 = xy[(i%n)*2];
			int y2 = xy[(i%n)*2+1];
			
			double dist = ptSegDistSq(x1, y1, x2, y2, x, y, pt);
			if(dist < minDist) {
				if(nearest != null) nearest.set(pt);
				minDist = dist;
			}
      
			x1 = x2;
			y1 = y2;
	    }
		
		return minDist;
	}
	
	/**
	 *  Find squared distance from a line segment to the specified point P.
	 *  
	 * @param x1 the x coordinate of the start point of the specified line segment
	 * @param y1 the y coordinate of the start point of the specified line segment
	 * @param x2 the x coordinate of the end point of the specified line segment
	 * @param y2 the y coordinate of the end point of the specified line segment
	 * @param px the x coordinate of the point P
	 * @param py the y coordinate of the point P
	 * @param nearest Pass a valid CoordPoint and the nearest point on the segment will be put in it.
	 * Pass null if you don't care.
	 * @return The squared distance from the line segment to the point.
	 */
	public static double ptSegDistSq(
			double x1,
			double y1,
			double x2,
			double y2,
			double px,
			double py,
			CoordPoint nearest)
	{
	    // Adjust vectors relative to x1,y1
	    // x2,y2 becomes relative vector from x1,y1 to end of segment
	    x2 -= x1;
	    y2 -= y1;
	    // px,py becomes relative vector from x1,y1 to test point
	    px -= x1;
	    py -= y1;
	    double dotprod = px * x2 + py * y2;
	    double projlenSq;
	    // A zero-length segment always lands here because dotprod is 0, so the division below
	    // never sees a zero length.
	    if (dotprod <= 0.0) {
	        // px,py is on the side of x1,y1 away from x2,y2
	        // distance to segment is distance from px,py to x1,y1
	        projlenSq = 0;
	        if(nearest != null) {
	        	nearest.setX(x1);
	        	nearest.setY(y1);
	        }
	    } else {
	        // switch to backwards vectors relative to x2,y2
	        // x2,y2 are already the negative of x1,y1=>2,y2
	        // to get px,py to be the negative of px,py=>x2,y2
	        // the dot product of two negated vectors is the same
	        // as the dot product of the two normal vectors
	        px = x2 - px;
	        py = y2 - py;
	        dotprod = px * x2 + py * y2;
	        if (dotprod <= 0.0) {
	            // px,py is on the side of x2,y2 away from x1,y1
	            // distance to segment is distance from px,py to x2,y2
	            projlenSq = 0;
	            
	            if(nearest != null) {
	            	// Coordinates are relative at this point, so x1,y1 are added back.
	            	nearest.setX(x2+x1);
	            	nearest.setY(y2+y1);
	            }
	        } else {
	            // px,py is between x1,y1 and x2,y2
	            // dotprod is the length of the px,py vector
	            // projected on the x2,y2=>x1,y1 vector times the
	            // length of the x2,y2=>x1,y1 vector
	            projlenSq = dotprod * dotprod / (x2 * x2 + y2 * y2);
	            
	            if(nearest != null) {
	            	// ratio is the projected length over the segment length, measured back from
	            	// the x2,y2 end.
	            	double ratio = Math.sqrt(projlenSq / (x2*x2 + y2*y2));
	            	double nx = ratio*x2;
	            	double ny = ratio*y2;
	            	nearest.setX(x2+x1-nx);
	            	nearest.setY(y2+y1-ny);
	            }
	        }
	    }
	    // Distance to line is now the length of the relative point
	    // vector minus the length of its projection onto the line
	    double lenSq = px * px + py * py - projlenSq;
	    // Rounding can leave the difference slightly below zero.
	    if (lenSq < 0) {
	        lenSq = 0;
	    }
	    return lenSq;
	}
	
	/**
	 *  Find squared distance from a line segment to the specified point P.
	 *  
	 * @param p1 the start point of the specified line segment
	 * @param p2 the end point of the specified line segment
	 * @param p the point P
	 * @param nearest Pass a valid CoordPoint and the nearest point on the segment will be put in it.
	 * Pass null if you don't care.
	 * @return The squared distance from the line segment to the point.
	 */
	public static double ptSegDistSq(CoordPoint p1, CoordPoint p2, CoordPoint p, CoordPoint nearest) {
		return ptSegDistSq(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p.getX(), p.getY(), nearest);
	}
	
	/**
	 * Get a point on (not perpendicular to) a line segment.
	 * 
	 * @param x1 the x coordinate of the start point of the specified line segment
	 * @param y1 the y coordinate of the start point of the specified line segment
	 * @param x2 the x coordinate of the end point of the specified line segment
	 * @param y2 the y coordinate of the end point of the specified line segment
	 * @param dist	The distance of the point from the start of the line segment.
	 * @return The CoordPoint.
	 */
	public static CoordPoint ptOnSeg(double x1, double y1, double x2, double y2, double dist) {
		// dist runs from x1,y1 toward x2,y2, and negative or over-length values extend the line.
		// For (0,0)-(3,4) and dist 10 the result is (6,8). Coincident end points give NaN
		// coordinates.
		double dx = x2 - x1;
		double dy = y2 - y1;
		
		double length = Math.sqrt(dx * dx + dy * dy);
		
		double dist2len = dist / length;
		
		double dx2 = dx * dist2len;
		double dy2 = dy * dist2len;
		
		double x = x1 + dx2;
		double y = y1 + dy2;
		
		return new CoordPoint(x, y);
	}
	
	/**
	 * Get a point on (not perpendicular to) a line segment.
	 * 
	 * @param p1	The start point of the specified line segment
	 * @param p2	The end point of the specified line segment
	 * @param dist	The distance of the point from the start of the line segment.
	 * @return The CoordPoint.
	 */
	public static CoordPoint ptOnSeg(CoordPoint p1, CoordPoint p2, double dist) {
		return ptOnSeg(p1.getX(), p1.getY(), p2.getX(), p2.getY(), dist);
	}
	
	/**
	 * Get a point off (perpendicular to) a line segment.
	 * 
	 * @param x1 the x coordinate of the start point of the specified line segment
	 * @param y1 the y coordinate of the start point of the specified line segment
	 * @param x2 the x coordinate of the end point of the specified line segment
	 * @param y2 the y coordinate of the end point of the specified line segment
	 * @param dist	The (positive or negative) distance of the point from the start of the line segment.
	 * @return The CoordPoint.
	 */
	public static CoordPoint ptOffSeg(double x1, double y1, double x2, double y2, double dist) {
		// Builds a helper direction at zero dot product with (dx,dy), then walks dist along it
		// from x1,y1. For (0,0)-(4,2) the helper is (1,-2), since 4*1 + 2*(-2) = 0. Coincident end
		// points give NaN.
		double dx = x2 - x1;
		double dy = y2 - y1;
		
		// Find a second point which together with the two parameter points create a right triangle.
		
		// We want the point to be on the same axis with one of the parameter points.
		double x = x1 - dx;
		double y = y1 - dy;
		
		// Swapping the components turns (dx,0) into (0,dx) and (0,dy) into (dy,0).
		if(dx == 0 || dy == 0) {
			// Swap them if one of the segments is vertical or horizontal to avoid
			// an absurdly large/small side of the right triangle.
			x = x1 + dy;
			y = y1 + dx;
		}
		else {
			// Each branch divides only by a component known to be nonzero. The result is
			// (dy*dy/dx, -dy) or (-dx, dx*dx/dy), and both are perpendicular to (dx,dy).
			if(Math.abs(dx) > Math.abs(dy)) {
				// Do another shrink.
				dx = dy * dy / dx;
				x = x1 + dx;
			} else {
				dy = dx * dx / dy;
				y = y1 + dy;
			}
		}
		
		// Then form another (perpendicular) line segment with the two other parameter points
		// and get a point on that one.
		return ptOnSeg(x1, y1, x, y, dist);
	}
	
	/**
	 * Get a point off (perpendicular to) a line segment.
	 * 
	 * @param p1	The start point of the specified line segment
	 * @param p2	The end point of the specified line segment
	 * @param dist	The (positive or negative) distance of the point from the start of the line segment.
	 * @return The CoordPoint.
	 */
	public static CoordPoint ptOffSeg(CoordPoint p1, CoordPoint p2, double dist) {
		return ptOffSeg(p1.getX(), p1.getY(), p2.getX(), p2.getY(), dist);
	}
}
