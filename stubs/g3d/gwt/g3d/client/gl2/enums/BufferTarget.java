/*
 * Stand-in for gwt.g3d's BufferTarget enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum BufferTarget {
	ARRAY_BUFFER(0x8892),
	ELEMENT_ARRAY_BUFFER(0x8893);

	/** The GL value. */
	public final int value;

	private BufferTarget(int value) {
		this.value = value;
	}
}
