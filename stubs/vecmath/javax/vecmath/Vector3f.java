/*
 * Stand-in for javax.vecmath's Vector3f, translatable by GWT (the served library is not): a
 * 3-component float vector with the members the WebGL renderer and the gwt.g3d stand-in call.
 */
package javax.vecmath;

public class Vector3f {

	public float x, y, z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3f(Vector3f v) {
		this(v.x, v.y, v.z);
	}

	/** this = this + v */
	public final void add(Vector3f v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	/** this = this - v */
	public final void sub(Vector3f v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public final void scale(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public final float dot(Vector3f v) {
		return x * v.x + y * v.y + z * v.z;
	}
}
