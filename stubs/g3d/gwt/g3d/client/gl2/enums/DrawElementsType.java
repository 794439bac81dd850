/*
 * Stand-in for gwt.g3d's DrawElementsType enum (no registry serves gwt.g3d): the WebGL constants
 * of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum DrawElementsType {
	UNSIGNED_SHORT(0x1403);

	/** The GL value. */
	public final int value;

	private DrawElementsType(int value) {
		this.value = value;
	}
}
