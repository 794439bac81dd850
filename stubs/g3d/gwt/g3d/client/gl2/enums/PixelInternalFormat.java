/*
 * Stand-in for gwt.g3d's PixelInternalFormat enum (no registry serves gwt.g3d): the WebGL
 * constants of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum PixelInternalFormat {
	RGBA(0x1908);

	/** The GL value. */
	public final int value;

	private PixelInternalFormat(int value) {
		this.value = value;
	}
}
