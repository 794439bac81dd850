/*
 * Stand-in for gwt.g3d's TextureTarget enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum TextureTarget {
	TEXTURE_2D(0x0DE1);

	/** The GL value. */
	public final int value;

	private TextureTarget(int value) {
		this.value = value;
	}
}
