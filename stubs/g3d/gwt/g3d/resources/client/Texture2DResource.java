/*
 * Stand-in for gwt.g3d's Texture2DResource (no registry serves gwt.g3d): a loaded image that
 * becomes a WebGL texture.
 */
package gwt.g3d.resources.client;

import com.google.gwt.resources.client.ResourcePrototype;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.texture.Texture2D;

public interface Texture2DResource extends ResourcePrototype {

	/**
	 * A new texture in gl's context holding the image, with the resource's filters; it is left
	 * bound to the active texture unit.
	 */
	Texture2D createTexture(GL2 gl);
}
