/*
 * Stand-in for gwt.g3d's RenderbufferInternalFormat enum (no registry serves gwt.g3d): the WebGL
 * constants of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum RenderbufferInternalFormat {
	DEPTH_COMPONENT16(0x81A5);

	/** The GL value. */
	public final int value;

	private RenderbufferInternalFormat(int value) {
		this.value = value;
	}
}
