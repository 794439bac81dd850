/*
 * Stand-in for gwt.g3d's TextureWrapMode enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum TextureWrapMode {
	CLAMP_TO_EDGE(0x812F);

	/** The GL value. */
	public final int value;

	private TextureWrapMode(int value) {
		this.value = value;
	}
}
