/*
 * Stand-in for gwt.g3d's PixelFormat enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum PixelFormat {
	RGBA(0x1908);

	/** The GL value. */
	public final int value;

	private PixelFormat(int value) {
		this.value = value;
	}
}
