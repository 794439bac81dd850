/*
 * Stand-in for gwt.g3d's DepthFunction enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum DepthFunction {
	LEQUAL(0x0203);

	/** The GL value. */
	public final int value;

	private DepthFunction(int value) {
		this.value = value;
	}
}
