/*
 * Stand-in for gwt.g3d's ExternalTexture2DResource (no registry serves gwt.g3d): a ClientBundle
 * image resource that the browser loads on request, to be made into a texture, with the filters
 * of the method's @MagFilter and @MinFilter.
 */
package gwt.g3d.resources.client;

import com.google.gwt.resources.client.ResourceCallback;
import com.google.gwt.resources.client.ResourcePrototype;
import com.google.gwt.resources.ext.ResourceGeneratorType;

import gwt.g3d.resources.rebind.ExternalTexture2DResourceGenerator;

@ResourceGeneratorType(ExternalTexture2DResourceGenerator.class)
public interface ExternalTexture2DResource extends ResourcePrototype {

	/** Loads the image, then hands it to the callback, or the failure. */
	void getTexture(ResourceCallback<Texture2DResource> callback);
}
