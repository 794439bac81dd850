/*
 * Stand-in for gwt.g3d's GetPName enum (no registry serves gwt.g3d): the WebGL constants of that
 * kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum GetPName {
	MAX_VERTEX_TEXTURE_IMAGE_UNITS(0x8B4C);

	/** The GL value. */
	public final int value;

	private GetPName(int value) {
		this.value = value;
	}
}
