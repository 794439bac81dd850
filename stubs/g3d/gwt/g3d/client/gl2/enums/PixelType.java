/*
 * Stand-in for gwt.g3d's PixelType enum (no registry serves gwt.g3d): the WebGL constants of that
 * kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum PixelType {
	UNSIGNED_BYTE(0x1401);

	/** The GL value. */
	public final int value;

	private PixelType(int value) {
		this.value = value;
	}
}
