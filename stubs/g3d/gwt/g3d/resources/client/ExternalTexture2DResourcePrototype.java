/*
 * Part of the gwt.g3d stand-in (no registry serves gwt.g3d): the ExternalTexture2DResource that
 * ExternalTexture2DResourceGenerator builds: the image's URL and the texture filters.
 */
package gwt.g3d.resources.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.resources.client.ResourceCallback;
import com.google.gwt.resources.client.ResourceException;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.enums.TextureMagFilter;
import gwt.g3d.client.gl2.enums.TextureMinFilter;
import gwt.g3d.client.texture.Texture2D;

public class ExternalTexture2DResourcePrototype implements ExternalTexture2DResource {

	private final String name, url;
	/** Null where the method has no such annotation: the texture keeps WebGL's default. */
	private final TextureMagFilter magFilter;
	private final TextureMinFilter minFilter;

	public ExternalTexture2DResourcePrototype(String name, String url, TextureMagFilter magFilter,
			TextureMinFilter minFilter) {
		this.name = name;
		this.url = url;
		this.magFilter = magFilter;
		this.minFilter = minFilter;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void getTexture(final ResourceCallback<Texture2DResource> callback) {
		final ImageElement image = Document.get().createImageElement();
		Event.sinkEvents(image, Event.ONLOAD | Event.ONERROR);
		Event.setEventListener(image, new EventListener() {
			@Override
			public void onBrowserEvent(Event event) {
				Event.setEventListener(image, null);
				if (event.getTypeInt() == Event.ONLOAD) {
					callback.onSuccess(new Texture2DResource() {
						@Override
						public String getName() {
							return name;
						}

						@Override
						public Texture2D createTexture(GL2 gl) {
							Texture2D texture = new Texture2D();
							texture.init(gl);
							texture.bind();
							if (magFilter != null) {
								texture.setMagFilter(magFilter);
							}
							if (minFilter != null) {
								texture.setMinFilter(minFilter);
							}
							texture.texImage(image);
							return texture;
						}
					});
				} else {
					callback.onError(new ResourceException(ExternalTexture2DResourcePrototype.this, "Cannot load " + url));
				}
			}
		});
		image.setSrc(url);
	}
}
