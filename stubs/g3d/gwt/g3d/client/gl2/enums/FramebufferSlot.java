/*
 * Stand-in for gwt.g3d's FramebufferSlot enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum FramebufferSlot {
	COLOR_ATTACHMENT0(0x8CE0),
	DEPTH_ATTACHMENT(0x8D00);

	/** The GL value. */
	public final int value;

	private FramebufferSlot(int value) {
		this.value = value;
	}
}
