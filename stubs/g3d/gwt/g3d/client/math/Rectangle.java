/*
 * Stand-in for gwt.g3d's Rectangle (no registry serves gwt.g3d): a viewport rectangle in
 * pixels.
 */
package gwt.g3d.client.math;

public class Rectangle {

	final double x, y, width, height;

	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
