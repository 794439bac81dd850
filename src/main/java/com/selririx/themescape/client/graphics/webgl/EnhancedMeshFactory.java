/*
 * Builds mesh data for grids spanning -1 to 1 in x and z. A grid can be flat with normals and
 * texture coordinates, raised by a normal/height image, or bare positions with optional wireframe
 * barycentric data. All three grids share tesselatePlane, which returns one triangle strip that
 * snakes through each pair of rows. Point and vertical-line lists are built from x,z pairs and
 * have no indices, so EnhancedMesh draws them with drawArrays.
 */
package com.selririx.themescape.client.graphics.webgl;

import com.google.gwt.canvas.dom.client.ImageData;

import gwt.g3d.client.gl2.enums.BeginMode;
import gwt.g3d.client.primitive.PrimitiveFactory;

public class EnhancedMeshFactory extends PrimitiveFactory {

	/**
	 * Height is alpha minus 128 divided by 126, so alpha 254 gives y 1.0, alpha 128 gives 0, and
	 * lower alpha gives a negative y.
	 */
	final private static float MIN_ALPHA = 128.0f;
	final private static float MAX_ALPHA = 254.0f;
	final private static float MAX_ABS_NORMAL = 126.0f;

	public static EnhancedMeshData makePlaneGrid(int cols, int rows) {
		int vertices = cols * rows;
		float[] vert = new float[vertices * 3];
		float[] norm = new float[vertices * 3];
		float[] tex = new float[vertices * 2];

		// Spacing over a width of 2: for example, cols 3 gives dx 1 and x values -1, 0, 1, so cols
		// and rows must each be at least 2.
		float dx = 2.0f / (cols - 1);
		float dz = 2.0f / (rows - 1);

		float dtx = 1.0f / (cols - 1);
		float dty = 1.0f / (rows - 1);

		int vpos = 0;
		int npos = 0;
		int tpos = 0;

		float y = 0.0f;

		float z = -1.0f;
		// v starts at 1 on the first row and decreases, so the first row maps to the top of the
		// texture.
		float ty = 1.0f;

		for (int row = 0; row < rows; row++) {
			float x = -1.0f;
			float tx = 0.0f;

			for (int col = 0; col < cols; col++) {
				// vertex
				vert[vpos++] = x;
				vert[vpos++] = y;
				vert[vpos++] = z;

				// normal
				norm[npos++] = 0.0f;
				norm[npos++] = 1.0f;
				norm[npos++] = 0.0f;

				// texture
				tex[tpos++] = tx;
				tex[tpos++] = ty;

				x += dx;
				tx += dtx;
			}

			z += dz;
			ty -= dty;
		}

		assert vert.length == vpos;
		assert norm.length == npos;
		assert tex.length == tpos;

		int[] tri = tesselatePlane(cols, rows);

		return new EnhancedMeshData(BeginMode.TRIANGLE_STRIP, vert, tri, norm, tex);

	}


	public static EnhancedMeshData makePlaneGrid(ImageData normalHeightMap, boolean enableWireframe) {
		int cols = normalHeightMap.getWidth();
		int rows = normalHeightMap.getHeight();
		int vertices = cols * rows;
		float[] vert = new float[vertices * 3];
		float[] bc = enableWireframe ? new float[vertices * 3] : null; 
		float[] norm = new float[vertices * 3];
		float[] tex = new float[vertices * 2];

		float dx = 2.0f / (cols - 1);
		float dz = 2.0f / (rows - 1);

		float dtx = 1.0f / (cols - 1);
		float dty = 1.0f / (rows - 1);

		int vpos = 0;
		int npos = 0;
		int tpos = 0;
		int bcpos = 0;

		float y = 0.0f;

		float z = -1.0f;
		// Unlike the other grid, v starts at 0 and u starts at 1, so u decreases along each row.
		float ty = 0.0f;

		for (int row = 0; row < rows; row++) {
			float x = -1.0f;
			float tx = 1.0f;

			// Even rows start at type 0 and odd rows at type 2, then cycle 0, 1, 2. With cols 3,
			// row 0 gives types 0, 1, 2 and row 1 gives 2, 0, 1, so each vertex gets one of
			// (1,0,0), (0,1,0), (0,0,1).
			int bctype = (row & 1) == 0 ? 0 : 2;

			for (int col = 0; col < cols; col++) {
				
				// get normal (x,z,y) and height values as r,g,b,a values of the 
				// normal map.
				int height =   (int) (normalHeightMap.getAlphaAt(col, row) - MIN_ALPHA);
				// The byte cast makes channel values above 127 negative, for example 200 becomes
				// -56, so a channel of 126 gives a component of 1.0 after the division by 126
				// below.
				byte nx =  (byte) normalHeightMap.getRedAt(col, row);
				byte nz =  (byte) normalHeightMap.getGreenAt(col, row);
				byte ny =  (byte) normalHeightMap.getBlueAt(col, row);
				
				
				// vertex
				vert[vpos++] = x;
				vert[vpos++] = height / MAX_ABS_NORMAL;
				vert[vpos++] = z;
				
				if (enableWireframe) {
					if (bctype == 0) {
						bc[bcpos++] = 1;
						bc[bcpos++] = 0;
						bc[bcpos++] = 0;
					} else if (bctype == 1) {
						bc[bcpos++] = 0;
						bc[bcpos++] = 1;
						bc[bcpos++] = 0;
					} else {
						bc[bcpos++] = 0;
						bc[bcpos++] = 0;
						bc[bcpos++] = 1;
					}
					
					bctype++;
					if ( bctype > 2) bctype = 0;
				}

				// normal
				norm[npos++] = nx / MAX_ABS_NORMAL;
				norm[npos++] = ny / MAX_ABS_NORMAL;
				norm[npos++] = nz / MAX_ABS_NORMAL;

				// texture
				tex[tpos++] = tx;
				tex[tpos++] = ty;

				x += dx;
				tx -= dtx;
			}

			z += dz;
			ty += dty;
		}

		assert vert.length == vpos;
		assert norm.length == npos;
		assert tex.length == tpos;
		assert bc == null || bc.length == bcpos; 

		int[] tri = tesselatePlane(cols, rows);

		return new EnhancedMeshData(BeginMode.TRIANGLE_STRIP, vert, tri, norm, tex, bc);

	}

	private static int[] tesselatePlane(int cols, int rows) {
		// The first row pair needs 2*cols indices and each later pair needs 2*cols-1. For cols 3
		// and rows 3 that is 11 indices: 0,3,1,4,2,5,8,4,7,3,6.
		int[] tri = new int[cols * rows + (cols - 1) * (rows - 2)];

		int pos = 0;
		int idx = 0;
		for (int row = 0; row < rows - 1; row++) {
			if (row == 0) {
				for (int col = 0; col < cols; col++) {
					tri[pos++] = idx;
					tri[pos++] = idx + cols;
					idx++;
				}
				// This leaves idx on the last column, so odd row pairs walk right to left and even
				// ones walk left to right.
				idx--;
			} else if ((row & 1) != 0) {
				// This single index turns the strip, making a zero-area triangle along the edge
				// column, for example 2,5,8.
				tri[pos++] = idx + cols;
				for (int col = cols - 2; col >= 0; col--) {
					idx--;
					tri[pos++] = idx;
					tri[pos++] = idx + cols;
				}
			} else {
				tri[pos++] = idx + cols;
				for (int col = 1; col < cols; col++) {
					idx++;
					tri[pos++] = idx;
					tri[pos++] = idx + cols;
				}
			}

			idx += cols;
		}

		assert tri.length == pos;
		return tri;
	}

	public static EnhancedMeshData makeParticles(int[] xy, float elevation, int count) {
		float[] vert = new float[count * 3];
		int vpos = 0;

		// xy holds count pairs (x, z) and needs at least 2*count entries. Every point gets the
		// same elevation as its y.
		for (int i = 0; i < count * 2; i += 2) {
			vert[vpos++] = xy[i];
			vert[vpos++] = elevation;
			vert[vpos++] = xy[i + 1];
		}
		assert vpos == vert.length;
		// Null triangles mean EnhancedMesh creates no index buffer and draws with drawArrays.
		return new EnhancedMeshData(BeginMode.POINTS, vert, null, null, null, null);
	}

	public static EnhancedMeshData makeLines(int[] xy, float length, int count) {
		float[] vert = new float[count * 6];
		int vpos = 0;

		// Each pair gives one vertical segment from y 0 to y length.
		for (int i = 0; i < count * 2; i += 2) {
			vert[vpos++] = xy[i];
			vert[vpos++] = 0;
			vert[vpos++] = xy[i + 1];
			vert[vpos++] = xy[i];
			vert[vpos++] = length;
			vert[vpos++] = xy[i + 1];
		}
		assert vpos == vert.length;
		return new EnhancedMeshData(BeginMode.LINES, vert, null, null, null,null);
	}

	/**
	 * Positions only, all at y 0, with no normals or texture coordinates, and barycentric data
	 * only when wireframe is enabled.
	 */
	public static EnhancedMeshData makeTerrainGrid(int cols, int rows, boolean enableWireframe) {
		int vertices = cols * rows;
		float[] vert = new float[vertices * 3];
		float[] bc = enableWireframe ? new float[vertices * 3] : null; 

		float dx = 2.0f / (cols - 1);
		float dz = 2.0f / (rows - 1);

		int vpos = 0;
		int bcpos = 0;

		float y = 0.0f;

		float z = -1.0f;

		for (int row = 0; row < rows; row++) {
			float x = -1.0f;

			int bctype = (row & 1) == 0 ? 0 : 2;
			
			for (int col = 0; col < cols; col++) {
				// vertex
				vert[vpos++] = x;
				vert[vpos++] = y;
				vert[vpos++] = z;
				
				if (enableWireframe) {
					if (bctype == 0) {
						bc[bcpos++] = 1;
						bc[bcpos++] = 0;
						bc[bcpos++] = 0;
					} else if (bctype == 1) {
						bc[bcpos++] = 0;
						bc[bcpos++] = 1;
						bc[bcpos++] = 0;
					} else {
						bc[bcpos++] = 0;
						bc[bcpos++] = 0;
						bc[bcpos++] = 1;
					}
					
					bctype++;
					if ( bctype > 2) bctype = 0;
				}



				x += dx;
			}

			z += dz;
		}

		assert vert.length == vpos;
		assert bc == null || bc.length == bcpos; 
		
		int[] tri = tesselatePlane(cols, rows);

		return new EnhancedMeshData(BeginMode.TRIANGLE_STRIP, vert, tri, null, null, bc);

	}
}
