/*
 * Stand-in for gwt.g3d's TextureMagFilter enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum TextureMagFilter {
	NEAREST(0x2600);

	/** The GL value. */
	public final int value;

	private TextureMagFilter(int value) {
		this.value = value;
	}
}
