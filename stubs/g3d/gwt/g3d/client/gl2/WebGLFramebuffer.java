/*
 * Stand-in for gwt.g3d's WebGLFramebuffer (no registry serves gwt.g3d): the browser's WebGL handle of
 * a framebuffer object, opaque to Java.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLFramebuffer extends JavaScriptObject {

	protected WebGLFramebuffer() {
	}
}
