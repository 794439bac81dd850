/*
 * Stand-in for gwt.g3d's FramebufferTarget enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum FramebufferTarget {
	FRAMEBUFFER(0x8D40);

	/** The GL value. */
	public final int value;

	private FramebufferTarget(int value) {
		this.value = value;
	}
}
