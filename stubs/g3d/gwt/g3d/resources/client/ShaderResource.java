/*
 * Stand-in for gwt.g3d's ShaderResource (no registry serves gwt.g3d): a ClientBundle resource
 * made from @Source({vertex shader file, fragment shader file}), their text built into the code.
 */
package gwt.g3d.resources.client;

import com.google.gwt.resources.client.ResourcePrototype;
import com.google.gwt.resources.ext.ResourceGeneratorType;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.shader.AbstractShader;
import gwt.g3d.resources.rebind.ShaderResourceGenerator;

@ResourceGeneratorType(ShaderResourceGenerator.class)
public interface ShaderResource extends ResourcePrototype {

	/** A new shader of the two sources, for gl's context; its init(gl) compiles it. */
	AbstractShader createShader(GL2 gl);
}
