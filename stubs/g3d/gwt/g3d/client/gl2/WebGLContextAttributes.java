/*
 * Stand-in for gwt.g3d's WebGLContextAttributes (no registry serves gwt.g3d): the attributes
 * object handed to the canvas when its WebGL context is made.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLContextAttributes {

	final JavaScriptObject attributes = JavaScriptObject.createObject();

	/** Whether the canvas keeps its drawing after the page has shown it. */
	public void setPreserveDrawingBufferEnable(boolean enable) {
		setPreserveDrawingBuffer(attributes, enable);
	}

	private static native void setPreserveDrawingBuffer(JavaScriptObject attributes, boolean enable) /*-{
		attributes.preserveDrawingBuffer = enable;
	}-*/;
}
