/*
 * Stand-in for gwt.g3d's MatrixStack (no registry serves gwt.g3d): a stack of 4x4 matrices, one
 * for the model-view and one for the projection transform, starting with the identity. Each
 * transform multiplies the top matrix on the right, so the one given last applies first to a
 * vertex.
 */
package gwt.g3d.client.math;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

public class MatrixStack {

	public static final MatrixStack MODELVIEW = new MatrixStack();
	public static final MatrixStack PROJECTION = new MatrixStack();

	private final List<Matrix4f> stack = new ArrayList<Matrix4f>();

	private MatrixStack() {
		pushIdentity();
	}

	/** The top matrix, live. */
	public Matrix4f get() {
		return stack.get(stack.size() - 1);
	}

	/** Pushes a copy of the top matrix. */
	public void push() {
		Matrix4f copy = new Matrix4f();
		copy.set(get());
		stack.add(copy);
	}

	public void pushIdentity() {
		Matrix4f identity = new Matrix4f();
		identity.setIdentity();
		stack.add(identity);
	}

	public void pop() {
		stack.remove(stack.size() - 1);
	}

	public void translate(float x, float y, float z) {
		mul(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
	}

	public void translate(Vector3f v) {
		translate(v.x, v.y, v.z);
	}

	public void scale(float x, float y, float z) {
		mul(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
	}

	/** Rotates about the x axis by angle radians. */
	public void rotateX(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		mul(new float[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1});
	}

	/** Rotates about the y axis by angle radians. */
	public void rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		mul(new float[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1});
	}

	/** A perspective projection with a vertical field of view of fovy degrees. */
	public void perspective(float fovy, float aspect, float near, float far) {
		float f = (float) (1 / Math.tan(Math.toRadians(fovy) / 2));
		float d = near - far;
		mul(new float[] {f / aspect, 0, 0, 0, 0, f, 0, 0, 0, 0, (far + near) / d, 2 * far * near / d, 0, 0, -1, 0});
	}

	/** A camera at eye looking at center, with up pointing up on the screen. */
	public void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
			float upX, float upY, float upZ) {
		float[] f = normalize(centerX - eyeX, centerY - eyeY, centerZ - eyeZ);
		float[] s = normalize(f[1] * upZ - f[2] * upY, f[2] * upX - f[0] * upZ, f[0] * upY - f[1] * upX);
		float[] u = {s[1] * f[2] - s[2] * f[1], s[2] * f[0] - s[0] * f[2], s[0] * f[1] - s[1] * f[0]};
		mul(new float[] {s[0], s[1], s[2], 0, u[0], u[1], u[2], 0, -f[0], -f[1], -f[2], 0, 0, 0, 0, 1});
		translate(-eyeX, -eyeY, -eyeZ);
	}

	/** Sets out to the inverse of the top matrix. */
	public void getInvert(Matrix4f out) {
		out.set(get());
		out.invert();
	}

	/** Sets out to the inverse transpose of the top matrix's upper 3x3 part: the normal matrix. */
	public void getInvertTranspose(Matrix3f out) {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				out.setElement(r, c, get().getElement(r, c));
			}
		}
		out.invert();
		out.transpose();
	}

	/** Multiplies the top matrix on the right by the row-major matrix m. */
	private void mul(float[] m) {
		Matrix4f matrix = new Matrix4f();
		for (int i = 0; i < 16; i++) {
			matrix.setElement(i / 4, i % 4, m[i]);
		}
		get().mul(matrix);
	}

	private static float[] normalize(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] {x / length, y / length, z / length};
	}
}
