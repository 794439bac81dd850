/*
 * Stand-in for gwt.g3d's MatrixUtils (no registry serves gwt.g3d): maps window coordinates back
 * to object space, the way gluUnProject does.
 */
package gwt.g3d.client.math;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

public class MatrixUtils {

	private MatrixUtils() {
	}

	/**
	 * The object-space point shown at window point (x, y) with depth z (0 near plane, 1 far plane),
	 * y counting up from the viewport's bottom.
	 */
	public static Vector3f unproject(Vector3f window, Matrix4f modelView, Matrix4f projection, Rectangle viewport) {
		Matrix4f inverse = new Matrix4f();
		inverse.set(projection);
		inverse.mul(modelView);
		inverse.invert();
		float[] in = {(float) ((window.x - viewport.x) / viewport.width * 2 - 1),
				(float) ((window.y - viewport.y) / viewport.height * 2 - 1), window.z * 2 - 1, 1};
		float[] out = new float[4];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				out[r] += inverse.getElement(r, c) * in[c];
			}
		}
		return new Vector3f(out[0] / out[3], out[1] / out[3], out[2] / out[3]);
	}
}
