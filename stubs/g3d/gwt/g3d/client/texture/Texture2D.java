/*
 * Stand-in for gwt.g3d's Texture2D (no registry serves gwt.g3d): a 2-D WebGL texture. The
 * setters and texImage act on the texture bound to the active unit, so bind it first.
 */
package gwt.g3d.client.texture;

import com.google.gwt.dom.client.Element;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.WebGLTexture;
import gwt.g3d.client.gl2.enums.PixelFormat;
import gwt.g3d.client.gl2.enums.PixelInternalFormat;
import gwt.g3d.client.gl2.enums.PixelType;
import gwt.g3d.client.gl2.enums.TextureMagFilter;
import gwt.g3d.client.gl2.enums.TextureMinFilter;
import gwt.g3d.client.gl2.enums.TextureTarget;
import gwt.g3d.client.gl2.enums.TextureWrapMode;

public class Texture2D {

	private static final int TEXTURE_MAG_FILTER = 0x2800;
	private static final int TEXTURE_MIN_FILTER = 0x2801;
	private static final int TEXTURE_WRAP_S = 0x2802;
	private static final int TEXTURE_WRAP_T = 0x2803;

	private GL2 gl;
	private WebGLTexture texture;

	/** Makes the texture in gl's context. */
	public void init(GL2 gl) {
		this.gl = gl;
		texture = gl.createTexture();
	}

	/** Binds the texture to the active texture unit. */
	public void bind() {
		gl.bindTexture(TextureTarget.TEXTURE_2D, texture);
	}

	public void setMagFilter(TextureMagFilter filter) {
		gl.texParameteri(TextureTarget.TEXTURE_2D, TEXTURE_MAG_FILTER, filter.value);
	}

	public void setMinFilter(TextureMinFilter filter) {
		gl.texParameteri(TextureTarget.TEXTURE_2D, TEXTURE_MIN_FILTER, filter.value);
	}

	/** The wrap mode in both directions. */
	public void setWrapMode(TextureWrapMode mode) {
		gl.texParameteri(TextureTarget.TEXTURE_2D, TEXTURE_WRAP_S, mode.value);
		gl.texParameteri(TextureTarget.TEXTURE_2D, TEXTURE_WRAP_T, mode.value);
	}

	/** Loads the pixels of an image or canvas element, its top row first. */
	public void texImage(Element image) {
		gl.texImage2D(TextureTarget.TEXTURE_2D, 0, PixelInternalFormat.RGBA, PixelFormat.RGBA, PixelType.UNSIGNED_BYTE,
				image);
	}
}
