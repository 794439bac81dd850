/*
 * Stand-in for gwt.g3d's ShaderException (no registry serves gwt.g3d): a shader program failed
 * to compile or link; the message is the browser's log.
 */
package gwt.g3d.client.shader;

public class ShaderException extends Exception {

	public ShaderException(String message) {
		super(message);
	}
}
