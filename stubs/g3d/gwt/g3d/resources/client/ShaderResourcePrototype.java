/*
 * Part of the gwt.g3d stand-in (no registry serves gwt.g3d): the ShaderResource that
 * ShaderResourceGenerator builds, holding the two shaders' text.
 */
package gwt.g3d.resources.client;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.shader.AbstractShader;

public class ShaderResourcePrototype implements ShaderResource {

	private final String name, vertexSource, fragmentSource;

	public ShaderResourcePrototype(String name, String vertexSource, String fragmentSource) {
		this.name = name;
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public AbstractShader createShader(GL2 gl) {
		return new AbstractShader(vertexSource, fragmentSource) {
		};
	}
}
