/*
 * Stand-in for gwt.g3d's GL2ContextHelper (no registry serves gwt.g3d): gets a canvas's WebGL
 * context.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.CanvasElement;

public class GL2ContextHelper {

	private GL2ContextHelper() {
	}

	/** The canvas's WebGL context made with the given attributes, or null without WebGL. */
	public static GL2 getGL2(Canvas canvas, WebGLContextAttributes attributes) {
		return getContext(canvas.getCanvasElement(), attributes.attributes);
	}

	private static native GL2 getContext(CanvasElement canvas, JavaScriptObject attributes) /*-{
		return canvas.getContext("webgl", attributes) || canvas.getContext("experimental-webgl", attributes);
	}-*/;
}
