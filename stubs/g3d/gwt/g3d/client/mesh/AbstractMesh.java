/*
 * Stand-in for gwt.g3d's AbstractMesh (no registry serves gwt.g3d): a mesh drawn from vertex
 * buffers, each fed to the shader attribute its VboConfig names while the mesh draws. Subclasses
 * issue the draw call and may bind more around it.
 */
package gwt.g3d.client.mesh;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.array.TypeArray;
import gwt.g3d.client.gl2.enums.BeginMode;
import gwt.g3d.client.gl2.enums.BufferTarget;
import gwt.g3d.client.gl2.enums.BufferUsage;

public abstract class AbstractMesh {

	protected GL2 gl;
	private final VboConfig[] vbos;
	private BeginMode beginMode = BeginMode.TRIANGLES;

	public AbstractMesh(int numVbos) {
		this(new VboConfig[numVbos]);
		for (int i = 0; i < numVbos; i++) {
			vbos[i] = new VboConfig();
		}
	}

	public AbstractMesh(VboConfig[] vbos) {
		this.vbos = vbos;
	}

	/** Must run before any buffer is made or the mesh draws. */
	public void init(GL2 gl) {
		this.gl = gl;
	}

	public VboConfig getVbo(int index) {
		return vbos[index];
	}

	public BeginMode getBeginMode() {
		return beginMode;
	}

	public void setBeginMode(BeginMode beginMode) {
		this.beginMode = beginMode;
	}

	/** Makes the buffer of vbo and fills it with data. */
	protected void createAndBufferArrayData(VboConfig vbo, TypeArray data, BufferUsage usage) {
		vbo.buffer = gl.createBuffer();
		gl.bindBuffer(BufferTarget.ARRAY_BUFFER, vbo.buffer);
		gl.bufferData(BufferTarget.ARRAY_BUFFER, data, usage);
	}

	public void draw() {
		for (VboConfig vbo : vbos) {
			if (vbo.vertexIndex >= 0 && vbo.buffer != null) {
				gl.bindBuffer(BufferTarget.ARRAY_BUFFER, vbo.buffer);
				gl.enableVertexAttribArray(vbo.vertexIndex);
				gl.vertexAttribPointer(vbo.vertexIndex, vbo.dataSize, vbo.dataType, vbo.normalize, 0, 0);
			}
		}
		bindImpl();
		drawImpl();
		unbindImpl();
		for (VboConfig vbo : vbos) {
			if (vbo.vertexIndex >= 0 && vbo.buffer != null) {
				gl.disableVertexAttribArray(vbo.vertexIndex);
			}
		}
	}

	/** Frees the vertex buffers. */
	public void dispose() {
		for (VboConfig vbo : vbos) {
			if (vbo.buffer != null) {
				gl.deleteBuffer(vbo.buffer);
				vbo.buffer = null;
			}
		}
		disposeImpl();
	}

	protected abstract void drawImpl();

	protected void bindImpl() {
	}

	protected void unbindImpl() {
	}

	protected void disposeImpl() {
	}
}
