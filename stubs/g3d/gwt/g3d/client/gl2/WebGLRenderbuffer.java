/*
 * Stand-in for gwt.g3d's WebGLRenderbuffer (no registry serves gwt.g3d): the browser's WebGL handle of
 * a renderbuffer object, opaque to Java.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLRenderbuffer extends JavaScriptObject {

	protected WebGLRenderbuffer() {
	}
}
