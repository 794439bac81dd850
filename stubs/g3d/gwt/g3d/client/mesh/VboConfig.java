/*
 * Stand-in for gwt.g3d's VboConfig (no registry serves gwt.g3d): one vertex buffer of a mesh and
 * the shader attribute it feeds.
 */
package gwt.g3d.client.mesh;

import gwt.g3d.client.gl2.WebGLBuffer;
import gwt.g3d.client.gl2.enums.DataType;

public class VboConfig {

	/** The attribute location; -1, the default, leaves the buffer out of drawing. */
	int vertexIndex = -1;
	DataType dataType = DataType.FLOAT;
	/** Components per vertex. */
	int dataSize = 3;
	boolean normalize;
	WebGLBuffer buffer;

	public void setVertexIndex(int vertexIndex) {
		this.vertexIndex = vertexIndex;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void setNormalize(boolean normalize) {
		this.normalize = normalize;
	}
}
