/*
 * Stand-in for gwt.g3d's EnableCap enum (no registry serves gwt.g3d): the WebGL constants of that
 * kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum EnableCap {
	DEPTH_TEST(0x0B71),
	DITHER(0x0BD0),
	BLEND(0x0BE2);

	/** The GL value. */
	public final int value;

	private EnableCap(int value) {
		this.value = value;
	}
}
