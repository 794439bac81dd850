/*
 * Stand-in for gwt.g3d's WebGLUniformLocation (no registry serves gwt.g3d): the browser's WebGL handle of
 * a shader uniform's location, opaque to Java.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLUniformLocation extends JavaScriptObject {

	protected WebGLUniformLocation() {
	}
}
