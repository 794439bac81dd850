/*
 * Stand-in for gwt.g3d's PrimitiveFactory (no registry serves gwt.g3d): makes simple meshes.
 */
package gwt.g3d.client.primitive;

public class PrimitiveFactory {

	protected PrimitiveFactory() {
	}

	/**
	 * The square -1..1 in x and z at y = 0, facing up (+y), as two triangles. Texture u runs with
	 * x and v with z, (0,0) at x = z = -1.
	 */
	public static MeshData makePlane() {
		float[] vertices = {-1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1};
		float[] normals = {0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
		float[] texCoords = {0, 0, 1, 0, 1, 1, 0, 1};
		return new MeshData(vertices, new int[] {0, 1, 2, 0, 2, 3}, normals, texCoords);
	}
}
