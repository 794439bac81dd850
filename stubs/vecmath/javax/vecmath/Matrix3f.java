/*
 * Stand-in for javax.vecmath's Matrix3f, translatable by GWT (the served library is not): a 3x3
 * float matrix with the members the gwt.g3d stand-in calls.
 */
package javax.vecmath;

public class Matrix3f {

	/** Row-major elements. */
	private final float[] m = new float[9];

	public final float getElement(int row, int column) {
		return m[row * 3 + column];
	}

	public final void setElement(int row, int column, float value) {
		m[row * 3 + column] = value;
	}

	public final void invert() {
		Matrix4f.invert(m, 3);
	}

	public final void transpose() {
		for (int r = 0; r < 3; r++) {
			for (int c = r + 1; c < 3; c++) {
				float t = m[r * 3 + c];
				m[r * 3 + c] = m[c * 3 + r];
				m[c * 3 + r] = t;
			}
		}
	}
}
