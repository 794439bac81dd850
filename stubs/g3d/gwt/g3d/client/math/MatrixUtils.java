/*
 * Stand-in for gwt.g3d's MatrixUtils (no registry serves gwt.g3d): maps window coordinates back
 * to object space, the way gluUnProject does, and object space to window coordinates.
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
		float[] out = transform(inverse, in);
		return new Vector3f(out[0] / out[3], out[1] / out[3], out[2] / out[3]);
	}

	/**
	 * The window point (x, y, depth) at which the object-space point shows, the way gluProject
	 * does: the inverse of unproject.
	 */
	public static Vector3f project(Vector3f object, Matrix4f modelView, Matrix4f projection, Rectangle viewport) {
		Matrix4f matrix = new Matrix4f();
		matrix.set(projection);
		matrix.mul(modelView);
		float[] out = transform(matrix, new float[] {object.x, object.y, object.z, 1});
		return new Vector3f((float) (viewport.x + (out[0] / out[3] + 1) / 2 * viewport.width),
				(float) (viewport.y + (out[1] / out[3] + 1) / 2 * viewport.height), (out[2] / out[3] + 1) / 2);
	}

	private static float[] transform(Matrix4f matrix, float[] in) {
		float[] out = new float[4];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				out[r] += matrix.getElement(r, c) * in[c];
			}
		}
		return out;
	}
}
