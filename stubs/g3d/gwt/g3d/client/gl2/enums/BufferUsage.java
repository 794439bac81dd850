/*
 * Stand-in for gwt.g3d's BufferUsage enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum BufferUsage {
	STATIC_DRAW(0x88E4);

	/** The GL value. */
	public final int value;

	private BufferUsage(int value) {
		this.value = value;
	}
}
