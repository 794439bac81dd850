package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.client.utils.GeomUtils;

/**
 * Axis-aligned box given by origin and size in doubles; size can be negative until normalize is
 * called.
 */
public class CoordBox implements IsSerializable {

	private double x;
	private double y;
	private double width;
	private double height;

	/**
	 * GWT RPC needs a no-argument constructor.
	 */
	CoordBox() {}

	public CoordBox(double width, double height) {
		this(0, 0, width, height);
	}

	public CoordBox(CoordBox other) {
		this(other.x, other.y, other.width, other.height);
	}

	public CoordBox(CoordPoint xy, double width, double height) {
		this.x = xy.getX();
		this.y = xy.getY();
		this.width = width;
		this.height = height;
	}

	/**
	 * Width or height is negative when the second point lies left of or above the first.
	 */
	public CoordBox(CoordPoint x1y1, CoordPoint x2y2) {
		x = x1y1.getX();
		y = x1y1.getY();
		width = x2y2.getX() - x1y1.getX();
		height = x2y2.getY() - x1y1.getY();
	}

	public CoordBox(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public CoordPoint getCenter() {
		return new CoordPoint(x + width/2, y + height/2);
	}

	public double getArea() {
		return height * width;
	}

	public double getHeight() {
		return height;
	}

	public int getRoundedHeight() {
		return (int) Math.round(height);
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public int getRoundedWidth() {
		return (int) Math.round(width);
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getX() {
		return x;
	}

	public int getRoundedX() {
		return (int) Math.round(x);
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public int getRoundedY() {
		return (int) Math.round(y);
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getMaxX() {
		return x + width;
	}

	/**
	 * Keeps x and changes width: x 10, maxX 25 gives width 15.
	 */
	public void setIntMaxX(int maxX) {
		width = maxX - x;
	}

	public void setMaxX(int maxX) {
		width = maxX - x;
	}

	public void setMaxX(double maxX) {
		width = maxX - x;
	}

	public double getMaxY() {
		return y + height;
	}

	public void setIntMaxY(int maxY) {
		height = maxY - y;
	}

	public void setMaxY(double maxY) {
		height = maxY - y;
	}

	public void setMaxY(int maxY) {
		height = maxY - y;
	}

	public void normalize() {
		if (width < 0) {
			width = -width;
			// Moves the origin so the box covers the same area: x 10, width -4 becomes x 6, width
			// 4.
			x -= width;
		}
		if (height < 0) {
			height = -height;
			y -= height;
		}
	}

	public int[] getCoords() {
		// Corners in order (x,y), (maxX,y), (maxX,maxY), (x,maxY). Casts truncate toward zero,
		// unlike getRounded*: -1.5 becomes -1.
		return new int[]{(int)x, (int)y, (int)getMaxX(), (int)y, (int)getMaxX(), (int)getMaxY(), (int)x, (int)getMaxY()};
	}

	/**
	 * Each side moves out by dx or dy, so the size grows by twice that; negative values shrink the
	 * box.
	 */
	public void grow(double dx, double dy) {
		x -= dx;
		y -= dy;
		width += 2 * dx;
		height += 2 * dy;
	}

	public void scale(double factor) {
		scale(factor, factor);
	}

	public void scale(double xfactor, double yfactor) {
		// Scales about the center: width 10 at factor 2 grows by 5 on each side, giving x-5 and
		// width 20.
		grow((width * xfactor - width) / 2, (height * yfactor - height) / 2);
	}

	public void move(double dx, double dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Momentum picks the direction: value 17 on cell 10 gives 10 when positive, 20 when negative,
	 * 20 when zero.
	 */
	private int snapValueToGrid(double value, int cellSize, double momentum) {
		if (momentum > 0) {
			return (int)(Math.floor(value / cellSize) * cellSize);
		} else if (momentum < 0) {
			return (int)(Math.ceil(value / cellSize) * cellSize);
		} else {
			return (int)(Math.round(value / cellSize) * cellSize);
		}
	}

	public void snapToGrid(int cellWidth, int cellHeight, double horizontalMomentum, double verticalMomentum) {
		x = snapValueToGrid(x, cellWidth, horizontalMomentum);
		y = snapValueToGrid(y, cellHeight, verticalMomentum);
		// Size always rounds, whatever the momentum.
		width = snapValueToGrid(width, cellWidth, 0);
		height = snapValueToGrid(height, cellHeight, 0);
	}

	/**
	 * Size is clamped before position, so the extents win over the minimums. The far-edge checks
	 * run last, so a box too far right or down is pulled back inside.
	 */
	public void constrain(CoordBox extents, double minWidth, double minHeight) {
		if (width < minWidth) width = minWidth;
		if (height < minHeight) height = minHeight;
		if (width > extents.getWidth()) width = extents.getWidth();
		if (height > extents.getHeight()) height = extents.getHeight();
		if (x < extents.getX()) x = extents.getX();
		if (y < extents.getY()) y = extents.getY();
		if (x + width > extents.getX() + extents.getWidth()) x = extents.getX() + extents.getWidth() - width;
		if (y + height > extents.getY() + extents.getHeight()) y = extents.getY() + extents.getHeight() - height;
	}

	/**
	 * Detect if this CoordBox contains a CoordPoint.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param p      point to test
	 * @return true, if point is inside
	 */
	public boolean contains(CoordPoint p) {
		return contains(p.getX(), p.getY());
	}

	/**
	 * Detect if this CoordBox contains a point.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param x      x-coordinate of point to test
	 * @param y      y-coordinate of point to test
	 * @return true, if point is inside
	 */
	public boolean contains(double x, double y) {
		if (x < this.x) return false;
		if (y < this.y) return false;
		if (x > getMaxX()) return false;
		if (y > getMaxY()) return false;
		return true;
	}

	/**
	 * Detect if this CoordBox contains a pixel.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param packedXY   x-coordinate of point in the high 16 bits, y-coordinate in the low 16 bits
	 * @return true, if pixel is inside
	 */
	public boolean contains(int packedXY) {
		// Unsigned shift and mask read both halves as 0..65535.
		int xx = packedXY >>> 16;
		if (xx < x) return false;
		if (xx > getMaxX()) return false;
		int yy = packedXY & 0xffff;
		if (yy < y) return false;
		if (yy > getMaxY()) return false;
		return true;
	}

	/**
	 * Detect if this CoordBox contains all points in an array of points.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param xy      array of x1,y1,x2,y2,...xn,yn points
	 * @return true, if all points are inside
	 */
	public boolean containsAll(int[] xy) {
		double minX = x;
		double minY = y;
		double maxX = getMaxX();
		double maxY = getMaxY();
		for (int i = 0; i < xy.length; i += 2) {
			if (xy[i] < minX) return false;
			if (xy[i + 1] < minY) return false;
			if (xy[i] > maxX) return false;
			if (xy[i + 1] > maxY) return false;
		}
		return true;
	}

	/**
	 * Detect if this CoordBox overlaps an array of points.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param xy      array of x1,y1,x2,y2,...xn,yn points
	 * @return true, if some points are inside
	 */
	public boolean containsAny(int[] xy) {
		// Tests only the points in the array, not edges that cross the box.
		return !containsNone(xy);
	}

	/**
	 * Detect if this CoordBox overlaps an array of points.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param xy      array of x1,y1,x2,y2,...xn,yn points
	 * @return true, if no points are inside
	 */
	public boolean containsNone(int[] xy) {
		double minX = x;
		double minY = y;
		double maxX = getMaxX();
		double maxY = getMaxY();
		for (int i = 0; i < xy.length; i += 2) {
			if (xy[i] >= minX && xy[i] <= maxX && xy[i + 1] >= minY && xy[i + 1] <= maxY) return false;
		}
		return true;
	}

	/**
	 * Detect if this CoordBox overlaps another.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param other box to test
	 * @return true, if they overlap
	 */
	public boolean overlaps(CoordBox other) {
		if (other.getX() > getMaxX()) return false;
		if (other.getY() > getMaxY()) return false;
		if (other.getMaxX() < getX()) return false;
		if (other.getMaxY() < getY()) return false;
		return true;
	}

	/**
	 * Detect if an array of points has any overlap with this CoordBox.
	 *
	 * @param xy array of x,y polygon points
	 * @return true, if they overlap
	 */
	public boolean overlaps(int[] xy) {
		// True only if GeomUtils.inside accepts a box corner or a polygon vertex lies in the box;
		// edges that cross but have no vertex or corner inside are not detected.
		if (GeomUtils.inside(xy, getX(), getY())) return true;
		if (GeomUtils.inside(xy, getMaxX(), getY())) return true;
		if (GeomUtils.inside(xy, getMaxX(), getMaxY())) return true;
		if (GeomUtils.inside(xy, getX(), getMaxY())) return true;
		if (containsAny(xy)) return true;
		return false;
	}

	/**
	 * Detect if this CoordBox contains all of another CoordBox.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param other box to test
	 * @return true if other is completely inside this one
	 */
	public boolean contains(CoordBox other) {
		// Bounds are inclusive, so a box contains an identical box.
		if (!contains(other.getX(), other.getY())) return false;
		if (!contains(other.getX(), other.getMaxY())) return false;
		if (!contains(other.getMaxX(), other.getMaxY())) return false;
		if (!contains(other.getMaxX(), other.getY())) return false;
		return true;
	}

	/**
	 * Detect if this CoordBox inside another CoordBox.
	 * <p>Note: points exactly on the bounds are considered to be inside.
	 *
	 * @param other box to test
	 * @return true if this one is completely inside other
	 */
	public boolean inside(CoordBox other) {
		if (!other.contains(getX(), getY())) return false;
		if (!other.contains(getX(), getMaxY())) return false;
		if (!other.contains(getMaxX(), getMaxY())) return false;
		if (!other.contains(getMaxX(), getY())) return false;
		return true;
	}

	/**
	 * Detect if this CoordBox is inside an array of points.
	 *
	 * @param xy array of x1,y1,x2,y2,...xn,yn points
	 * @return true, if it is completely inside
	 */
	public boolean inside(int[] xy) {
		if (!GeomUtils.inside(xy, getX(), getY())) return false;
		if (!GeomUtils.inside(xy, getMaxX(), getY())) return false;
		if (!GeomUtils.inside(xy, getMaxX(), getMaxY())) return false;
		if (!GeomUtils.inside(xy, getX(), getMaxY())) return false;
		// A polygon vertex on or in the box makes this false.
		if (!containsNone(xy)) return false;
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// A subclass instance never equals a plain CoordBox. With double !=, NaN fields never
		// compare equal, and -0.0 equals 0.0.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CoordBox other = (CoordBox) obj;
		if (this.x != other.x) {
			return false;
		}
		if (this.y != other.y) {
			return false;
		}
		if (this.width != other.width) {
			return false;
		}
		if (this.height != other.height) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Fields are truncated to int, so boxes that differ by fractions share a hash; equal boxes
		// still match.
		hash = 59 * hash + (int) this.x;
		hash = 59 * hash + (int) this.y;
		hash = 59 * hash + (int) this.width;
		hash = 59 * hash + (int) this.height;
		return hash;
	}

	@Override
	public String toString() {
		// Example: 1.0,2.0 3.0x4.0
		return x + "," + y + " " + width + "x" + height;
	}
}
