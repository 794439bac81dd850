/*
 * Stand-in for gwt.g3d's ClearBufferMask enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum ClearBufferMask {
	DEPTH_BUFFER_BIT(0x0100),
	COLOR_BUFFER_BIT(0x4000);

	/** The GL value. */
	public final int value;

	private ClearBufferMask(int value) {
		this.value = value;
	}
}
