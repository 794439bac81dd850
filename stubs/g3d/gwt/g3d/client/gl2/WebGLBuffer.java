/*
 * Stand-in for gwt.g3d's WebGLBuffer (no registry serves gwt.g3d): the browser's WebGL handle of
 * a buffer object, opaque to Java.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLBuffer extends JavaScriptObject {

	protected WebGLBuffer() {
	}
}
