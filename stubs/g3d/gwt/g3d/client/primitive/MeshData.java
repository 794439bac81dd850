/*
 * Stand-in for gwt.g3d's MeshData (no registry serves gwt.g3d): the arrays of a mesh: x,y,z per
 * vertex, vertex indices, x,y,z normals and u,v texture coordinates; any may be null.
 */
package gwt.g3d.client.primitive;

public class MeshData {

	private float[] vertices;
	private int[] triangles;
	private float[] normals;
	private float[] texCoords;

	public MeshData() {
	}

	public MeshData(float[] vertices, int[] triangles, float[] normals, float[] texCoords) {
		this.vertices = vertices;
		this.triangles = triangles;
		this.normals = normals;
		this.texCoords = texCoords;
	}

	public float[] getVertices() {
		return vertices;
	}

	public int[] getTriangles() {
		return triangles;
	}

	public float[] getNormals() {
		return normals;
	}

	public float[] getTextCoords() {
		return texCoords;
	}
}
