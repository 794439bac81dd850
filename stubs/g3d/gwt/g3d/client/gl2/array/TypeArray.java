/*
 * Stand-in for gwt.g3d's TypeArray (no registry serves gwt.g3d): the base of the browser's typed
 * arrays that are handed to WebGL.
 */
package gwt.g3d.client.gl2.array;

import com.google.gwt.core.client.JavaScriptObject;

public class TypeArray extends JavaScriptObject {

	protected TypeArray() {
	}

	/** The number of elements. */
	public final native int getLength() /*-{
		return this.length;
	}-*/;
}
