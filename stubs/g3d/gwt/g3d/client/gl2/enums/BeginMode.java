/*
 * Stand-in for gwt.g3d's BeginMode enum (no registry serves gwt.g3d): the WebGL constants of that
 * kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum BeginMode {
	POINTS(0x0000),
	LINES(0x0001),
	TRIANGLES(0x0004),
	TRIANGLE_STRIP(0x0005);

	/** The GL value. */
	public final int value;

	private BeginMode(int value) {
		this.value = value;
	}
}
