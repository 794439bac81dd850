/*
 * Stand-in for gwt.g3d's TextureUnit enum (no registry serves gwt.g3d): the WebGL constants of
 * that kind that the WebGL renderer uses, each with its GL value.
 */
package gwt.g3d.client.gl2.enums;

public enum TextureUnit {
	TEXTURE0(0x84C0),
	TEXTURE1(0x84C1),
	TEXTURE2(0x84C2),
	TEXTURE3(0x84C3);

	/** The GL value. */
	public final int value;

	private TextureUnit(int value) {
		this.value = value;
	}
}
