/*
 * Stand-in for gwt.g3d's BlendingFactorDest enum (no registry serves gwt.g3d): the WebGL
 * constants of that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum BlendingFactorDest {
	ONE_MINUS_SRC_ALPHA(0x0303);

	/** The GL value. */
	public final int value;

	private BlendingFactorDest(int value) {
		this.value = value;
	}
}
