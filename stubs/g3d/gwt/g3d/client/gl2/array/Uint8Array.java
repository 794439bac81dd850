/*
 * Stand-in for gwt.g3d's Uint8Array (no registry serves gwt.g3d): the browser's Uint8Array.
 */
package gwt.g3d.client.gl2.array;

public class Uint8Array extends TypeArray {

	protected Uint8Array() {
	}

	/** A zero-filled array of the given length. */
	public static native Uint8Array create(int length) /*-{
		return new Uint8Array(length);
	}-*/;

	public final native int get(int index) /*-{
		return this[index];
	}-*/;
}
