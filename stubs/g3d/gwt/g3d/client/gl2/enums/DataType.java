/*
 * Stand-in for gwt.g3d's DataType enum (no registry serves gwt.g3d): the WebGL constants of that
 * kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum DataType {
	FLOAT(0x1406);

	/** The GL value. */
	public final int value;

	private DataType(int value) {
		this.value = value;
	}
}
