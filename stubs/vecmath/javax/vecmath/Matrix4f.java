/*
 * Stand-in for javax.vecmath's Matrix4f, translatable by GWT (the served library is not): a 4x4
 * float matrix, zero when made, with the members the gwt.g3d stand-in calls.
 */
package javax.vecmath;

public class Matrix4f {

	/** Row-major elements. */
	private final float[] m = new float[16];

	public final float getElement(int row, int column) {
		return m[row * 4 + column];
	}

	public final void setElement(int row, int column, float value) {
		m[row * 4 + column] = value;
	}

	public final void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1 : 0;
		}
	}

	public final void set(Matrix4f other) {
		System.arraycopy(other.m, 0, m, 0, 16);
	}

	/** this = this * other */
	public final void mul(Matrix4f other) {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a[r * 4 + k] * other.m[k * 4 + c];
				}
				m[r * 4 + c] = sum;
			}
		}
	}

	/** Inverts this matrix in place; a singular one becomes all NaN. */
	public final void invert() {
		invert(m, 4);
	}

	/**
	 * Inverts the row-major n x n matrix a in place by Gauss-Jordan elimination with partial
	 * pivoting.
	 */
	static void invert(float[] a, int n) {
		double[] w = new double[n * 2 * n];
		for (int r = 0; r < n; r++) {
			for (int c = 0; c < n; c++) {
				w[r * 2 * n + c] = a[r * n + c];
			}
			w[r * 2 * n + n + r] = 1;
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(w[r * 2 * n + col]) > Math.abs(w[pivot * 2 * n + col])) {
					pivot = r;
				}
			}
			for (int c = 0; c < 2 * n; c++) {
				double t = w[col * 2 * n + c];
				w[col * 2 * n + c] = w[pivot * 2 * n + c];
				w[pivot * 2 * n + c] = t;
			}
			double d = w[col * 2 * n + col];
			for (int c = 0; c < 2 * n; c++) {
				w[col * 2 * n + c] /= d;
			}
			for (int r = 0; r < n; r++) {
				double f = w[r * 2 * n + col];
				if (r != col && f != 0) {
					for (int c = 0; c < 2 * n; c++) {
						w[r * 2 * n + c] -= f * w[col * 2 * n + c];
					}
				}
			}
		}
		for (int r = 0; r < n; r++) {
			for (int c = 0; c < n; c++) {
				a[r * n + c] = (float) w[r * 2 * n + n + c];
			}
		}
	}
}
