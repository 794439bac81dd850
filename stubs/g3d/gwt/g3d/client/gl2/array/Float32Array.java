/*
 * Stand-in for gwt.g3d's Float32Array (no registry serves gwt.g3d): the browser's Float32Array.
 */
package gwt.g3d.client.gl2.array;

public class Float32Array extends TypeArray {

	protected Float32Array() {
	}

	public static native Float32Array create(float[] data) /*-{
		return new Float32Array(data);
	}-*/;
}
