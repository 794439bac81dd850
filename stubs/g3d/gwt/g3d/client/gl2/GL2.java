/*
 * Stand-in for gwt.g3d's GL2 (no registry serves gwt.g3d): the browser's WebGL rendering context
 * itself, with the calls the WebGL renderer and the other gwt.g3d stand-ins make. Each takes its
 * GL constants as the enums' values; a null location (a uniform the shader does not use) is
 * ignored by the browser.
 */
package gwt.g3d.client.gl2;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;

import gwt.g3d.client.gl2.array.TypeArray;
import gwt.g3d.client.gl2.enums.BeginMode;
import gwt.g3d.client.gl2.enums.BlendingFactorDest;
import gwt.g3d.client.gl2.enums.BlendingFactorSrc;
import gwt.g3d.client.gl2.enums.BufferTarget;
import gwt.g3d.client.gl2.enums.BufferUsage;
import gwt.g3d.client.gl2.enums.ClearBufferMask;
import gwt.g3d.client.gl2.enums.DataType;
import gwt.g3d.client.gl2.enums.DepthFunction;
import gwt.g3d.client.gl2.enums.DrawElementsType;
import gwt.g3d.client.gl2.enums.EnableCap;
import gwt.g3d.client.gl2.enums.FramebufferSlot;
import gwt.g3d.client.gl2.enums.FramebufferTarget;
import gwt.g3d.client.gl2.enums.GetPName;
import gwt.g3d.client.gl2.enums.PixelFormat;
import gwt.g3d.client.gl2.enums.PixelInternalFormat;
import gwt.g3d.client.gl2.enums.PixelType;
import gwt.g3d.client.gl2.enums.RenderbufferInternalFormat;
import gwt.g3d.client.gl2.enums.RenderbufferTarget;
import gwt.g3d.client.gl2.enums.TextureTarget;
import gwt.g3d.client.gl2.enums.TextureUnit;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

public class GL2 extends JavaScriptObject {

	protected GL2() {
	}

	public final native WebGLBuffer createBuffer() /*-{
		return this.createBuffer();
	}-*/;

	public final native void bindBuffer(BufferTarget target, WebGLBuffer buffer) /*-{
		this.bindBuffer(target.@gwt.g3d.client.gl2.enums.BufferTarget::value, buffer);
	}-*/;

	public final native void bufferData(BufferTarget target, TypeArray data, BufferUsage usage) /*-{
		this.bufferData(target.@gwt.g3d.client.gl2.enums.BufferTarget::value, data, usage.@gwt.g3d.client.gl2.enums.BufferUsage::value);
	}-*/;

	public final native void deleteBuffer(WebGLBuffer buffer) /*-{
		this.deleteBuffer(buffer);
	}-*/;

	public final native void enableVertexAttribArray(int index) /*-{
		this.enableVertexAttribArray(index);
	}-*/;

	public final native void disableVertexAttribArray(int index) /*-{
		this.disableVertexAttribArray(index);
	}-*/;

	public final native void vertexAttribPointer(int index, int size, DataType type, boolean normalized, int stride, int offset) /*-{
		this.vertexAttribPointer(index, size, type.@gwt.g3d.client.gl2.enums.DataType::value, normalized, stride, offset);
	}-*/;

	public final native void drawArrays(BeginMode mode, int first, int count) /*-{
		this.drawArrays(mode.@gwt.g3d.client.gl2.enums.BeginMode::value, first, count);
	}-*/;

	/** offset is in bytes. */
	public final native void drawElements(BeginMode mode, int count, DrawElementsType type, int offset) /*-{
		this.drawElements(mode.@gwt.g3d.client.gl2.enums.BeginMode::value, count, type.@gwt.g3d.client.gl2.enums.DrawElementsType::value, offset);
	}-*/;

	/** Enables the extension; null where the browser lacks it. */
	public final native JavaScriptObject getExtension(String name) /*-{
		return this.getExtension(name);
	}-*/;

	public final native int getParameteri(GetPName name) /*-{
		return this.getParameter(name.@gwt.g3d.client.gl2.enums.GetPName::value);
	}-*/;

	public final native void activeTexture(TextureUnit unit) /*-{
		this.activeTexture(unit.@gwt.g3d.client.gl2.enums.TextureUnit::value);
	}-*/;

	public final native WebGLTexture createTexture() /*-{
		return this.createTexture();
	}-*/;

	public final native void bindTexture(TextureTarget target, WebGLTexture texture) /*-{
		this.bindTexture(target.@gwt.g3d.client.gl2.enums.TextureTarget::value, texture);
	}-*/;

	public final native void texParameteri(TextureTarget target, int name, int value) /*-{
		this.texParameteri(target.@gwt.g3d.client.gl2.enums.TextureTarget::value, name, value);
	}-*/;

	/** Allocates the texture's storage, filled from pixels, or left empty when they are null. */
	public final native void texImage2D(TextureTarget target, int level, PixelInternalFormat internalFormat, int width, int height,
			int border, PixelFormat format, PixelType type, TypeArray pixels) /*-{
		this.texImage2D(target.@gwt.g3d.client.gl2.enums.TextureTarget::value, level, internalFormat.@gwt.g3d.client.gl2.enums.PixelInternalFormat::value, width, height, border,
				format.@gwt.g3d.client.gl2.enums.PixelFormat::value, type.@gwt.g3d.client.gl2.enums.PixelType::value, pixels);
	}-*/;

	/** Uploads a loaded image or a canvas element. */
	public final native void texImage2D(TextureTarget target, int level, PixelInternalFormat internalFormat, PixelFormat format,
			PixelType type, Element image) /*-{
		this.texImage2D(target.@gwt.g3d.client.gl2.enums.TextureTarget::value, level, internalFormat.@gwt.g3d.client.gl2.enums.PixelInternalFormat::value,
				format.@gwt.g3d.client.gl2.enums.PixelFormat::value, type.@gwt.g3d.client.gl2.enums.PixelType::value, image);
	}-*/;

	public final native WebGLRenderbuffer createRenderbuffer() /*-{
		return this.createRenderbuffer();
	}-*/;

	public final native void bindRenderbuffer(RenderbufferTarget target, WebGLRenderbuffer buffer) /*-{
		this.bindRenderbuffer(target.@gwt.g3d.client.gl2.enums.RenderbufferTarget::value, buffer);
	}-*/;

	public final native void renderbufferStorage(RenderbufferTarget target, RenderbufferInternalFormat format, int width, int height) /*-{
		this.renderbufferStorage(target.@gwt.g3d.client.gl2.enums.RenderbufferTarget::value, format.@gwt.g3d.client.gl2.enums.RenderbufferInternalFormat::value, width, height);
	}-*/;

	public final native WebGLFramebuffer createFramebuffer() /*-{
		return this.createFramebuffer();
	}-*/;

	/** null binds the canvas's own buffer. */
	public final native void bindFramebuffer(FramebufferTarget target, WebGLFramebuffer buffer) /*-{
		this.bindFramebuffer(target.@gwt.g3d.client.gl2.enums.FramebufferTarget::value, buffer);
	}-*/;

	public final native void framebufferTexture2D(FramebufferTarget target, FramebufferSlot slot, TextureTarget textureTarget,
			WebGLTexture texture, int level) /*-{
		this.framebufferTexture2D(target.@gwt.g3d.client.gl2.enums.FramebufferTarget::value, slot.@gwt.g3d.client.gl2.enums.FramebufferSlot::value,
				textureTarget.@gwt.g3d.client.gl2.enums.TextureTarget::value, texture, level);
	}-*/;

	public final native void framebufferRenderbuffer(FramebufferTarget target, FramebufferSlot slot,
			RenderbufferTarget renderbufferTarget, WebGLRenderbuffer buffer) /*-{
		this.framebufferRenderbuffer(target.@gwt.g3d.client.gl2.enums.FramebufferTarget::value, slot.@gwt.g3d.client.gl2.enums.FramebufferSlot::value,
				renderbufferTarget.@gwt.g3d.client.gl2.enums.RenderbufferTarget::value, buffer);
	}-*/;

	public final native void viewport(int x, int y, int width, int height) /*-{
		this.viewport(x, y, width, height);
	}-*/;

	public final native void clearColor(float red, float green, float blue, float alpha) /*-{
		this.clearColor(red, green, blue, alpha);
	}-*/;

	public final native void clearDepth(float depth) /*-{
		this.clearDepth(depth);
	}-*/;

	public final native void enable(EnableCap cap) /*-{
		this.enable(cap.@gwt.g3d.client.gl2.enums.EnableCap::value);
	}-*/;

	public final native void disable(EnableCap cap) /*-{
		this.disable(cap.@gwt.g3d.client.gl2.enums.EnableCap::value);
	}-*/;

	public final native void depthFunc(DepthFunction func) /*-{
		this.depthFunc(func.@gwt.g3d.client.gl2.enums.DepthFunction::value);
	}-*/;

	public final native void blendFunc(BlendingFactorSrc source, BlendingFactorDest destination) /*-{
		this.blendFunc(source.@gwt.g3d.client.gl2.enums.BlendingFactorSrc::value, destination.@gwt.g3d.client.gl2.enums.BlendingFactorDest::value);
	}-*/;

	public final native void readPixels(int x, int y, int width, int height, PixelFormat format, PixelType type, TypeArray pixels) /*-{
		this.readPixels(x, y, width, height, format.@gwt.g3d.client.gl2.enums.PixelFormat::value, type.@gwt.g3d.client.gl2.enums.PixelType::value, pixels);
	}-*/;

	public final native void uniform1i(WebGLUniformLocation location, int value) /*-{
		this.uniform1i(location, value);
	}-*/;

	public final native void uniform1f(WebGLUniformLocation location, float value) /*-{
		this.uniform1f(location, value);
	}-*/;

	public final native void uniform2f(WebGLUniformLocation location, float x, float y) /*-{
		this.uniform2f(location, x, y);
	}-*/;

	public final native void uniform3f(WebGLUniformLocation location, float x, float y, float z) /*-{
		this.uniform3f(location, x, y, z);
	}-*/;

	public final native void uniform4f(WebGLUniformLocation location, float x, float y, float z, float w) /*-{
		this.uniform4f(location, x, y, z, w);
	}-*/;

	/** Sets a vec4 or an array of them, 4 values each. */
	public final native void uniform4fv(WebGLUniformLocation location, float[] values) /*-{
		this.uniform4fv(location, new Float32Array(values));
	}-*/;

	/** Clears the buffers of all the masks given. */
	public final void clear(ClearBufferMask... masks) {
		int bits = 0;
		for (ClearBufferMask mask : masks) {
			bits |= mask.value;
		}
		clear(bits);
	}

	private native void clear(int bits) /*-{
		this.clear(bits);
	}-*/;

	public final void uniform(WebGLUniformLocation location, Vector3f vector) {
		uniform3f(location, vector.x, vector.y, vector.z);
	}

	public final void uniformMatrix(WebGLUniformLocation location, Matrix4f matrix) {
		float[] columns = new float[16];
		for (int i = 0; i < 16; i++) {
			columns[i] = matrix.getElement(i % 4, i / 4);
		}
		uniformMatrix4fv(location, columns);
	}

	public final void uniformMatrix(WebGLUniformLocation location, Matrix3f matrix) {
		float[] columns = new float[9];
		for (int i = 0; i < 9; i++) {
			columns[i] = matrix.getElement(i % 3, i / 3);
		}
		uniformMatrix3fv(location, columns);
	}

	private native void uniformMatrix4fv(WebGLUniformLocation location, float[] columns) /*-{
		this.uniformMatrix4fv(location, false, new Float32Array(columns));
	}-*/;

	private native void uniformMatrix3fv(WebGLUniformLocation location, float[] columns) /*-{
		this.uniformMatrix3fv(location, false, new Float32Array(columns));
	}-*/;
}
