/*
 * Stand-in for gwt.g3d's AbstractShader (no registry serves gwt.g3d): a WebGL program made from
 * a vertex and a fragment shader's source.
 */
package gwt.g3d.client.shader;

import com.google.gwt.core.client.JavaScriptObject;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.WebGLUniformLocation;

public abstract class AbstractShader {

	private final String vertexSource, fragmentSource;
	private GL2 gl;
	private JavaScriptObject program;

	protected AbstractShader(String vertexSource, String fragmentSource) {
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	/** Compiles and links the program in gl's context. */
	public void init(GL2 gl) throws ShaderException {
		this.gl = gl;
		String error = link(gl, vertexSource, fragmentSource);
		if (error != null) {
			throw new ShaderException(error);
		}
	}

	/** Makes the program the one that draws. */
	public native void bind() /*-{
		this.@gwt.g3d.client.shader.AbstractShader::gl.useProgram(this.@gwt.g3d.client.shader.AbstractShader::program);
	}-*/;

	/** The location of the uniform, null when the program does not use it. */
	public native WebGLUniformLocation getUniformLocation(String name) /*-{
		return this.@gwt.g3d.client.shader.AbstractShader::gl.getUniformLocation(
				this.@gwt.g3d.client.shader.AbstractShader::program, name);
	}-*/;

	/** The location of the attribute, -1 when the program does not use it. */
	public native int getAttributeLocation(String name) /*-{
		return this.@gwt.g3d.client.shader.AbstractShader::gl.getAttribLocation(
				this.@gwt.g3d.client.shader.AbstractShader::program, name);
	}-*/;

	/** Sets program; answers null, or the compile or link log of the failure. */
	private native String link(GL2 gl, String vertexSource, String fragmentSource) /*-{
		function compile(type, source) {
			var shader = gl.createShader(type);
			gl.shaderSource(shader, source);
			gl.compileShader(shader);
			return shader;
		}
		var program = gl.createProgram();
		var shaders = [compile(gl.VERTEX_SHADER, vertexSource), compile(gl.FRAGMENT_SHADER, fragmentSource)];
		for (var i = 0; i < shaders.length; i++) {
			if (!gl.getShaderParameter(shaders[i], gl.COMPILE_STATUS)) {
				return gl.getShaderInfoLog(shaders[i]);
			}
			gl.attachShader(program, shaders[i]);
		}
		gl.linkProgram(program);
		if (!gl.getProgramParameter(program, gl.LINK_STATUS)) {
			return gl.getProgramInfoLog(program);
		}
		this.@gwt.g3d.client.shader.AbstractShader::program = program;
		return null;
	}-*/;
}
