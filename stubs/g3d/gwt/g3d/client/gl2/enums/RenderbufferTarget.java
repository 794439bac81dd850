/*
 * Stand-in for gwt.g3d's RenderbufferTarget enum (no registry serves gwt.g3d): the WebGL
 * constants of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum RenderbufferTarget {
	RENDERBUFFER(0x8D41);

	/** The GL value. */
	public final int value;

	private RenderbufferTarget(int value) {
		this.value = value;
	}
}
