/*
 * Stand-in for gwt.g3d's Uint16Array (no registry serves gwt.g3d): the browser's Uint16Array.
 */
package gwt.g3d.client.gl2.array;

public class Uint16Array extends TypeArray {

	protected Uint16Array() {
	}

	/** Each value is taken modulo 65536. */
	public static native Uint16Array create(int[] data) /*-{
		return new Uint16Array(data);
	}-*/;
}
