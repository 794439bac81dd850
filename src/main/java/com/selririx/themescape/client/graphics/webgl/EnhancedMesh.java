/*
 * A mesh made of up to four attribute buffers in VBO slots 0 to 3 (position, normal, texture
 * coordinate and barycentric) plus an optional index buffer. The constructors convert arrays to
 * typed arrays and upload only the non-null ones. Drawing uses drawElements when an index buffer
 * exists and drawArrays over numPositions otherwise. A texture and its size are stored only for
 * callers to read.
 */
package com.selririx.themescape.client.graphics.webgl;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.WebGLBuffer;
import gwt.g3d.client.gl2.array.Float32Array;
import gwt.g3d.client.gl2.array.TypeArray;
import gwt.g3d.client.gl2.array.Uint16Array;
import gwt.g3d.client.gl2.enums.BufferTarget;
import gwt.g3d.client.gl2.enums.BufferUsage;
import gwt.g3d.client.gl2.enums.DataType;
import gwt.g3d.client.gl2.enums.DrawElementsType;
import gwt.g3d.client.mesh.AbstractMesh;
import gwt.g3d.client.mesh.VboConfig;
import gwt.g3d.client.primitive.MeshData;
import gwt.g3d.client.texture.Texture2D;

public class EnhancedMesh extends AbstractMesh {

	/**
	 * These slot numbers index the four VBO configs requested by super(4).
	 */
	final static private int VBO_POSITION_INDEX = 0;
	final static private int VBO_NORMAL_INDEX = 1;
	final static private int VBO_TEXCOORD_INDEX = 2;
	final static private int VBO_BC_INDEX = 3;

	private WebGLBuffer indexBuffer;
	private int numIndices;
	/**
	 * numPositions is derived in setPositionData and is used only when there is no index buffer.
	 */
	private int numPositions;
	/**
	 * The default matches the Uint16Array built from int[] indices, so indices uploaded in another
	 * type need a matching setDrawElementType call.
	 */
	private DrawElementsType elementType = DrawElementsType.UNSIGNED_SHORT;
	private Texture2D texture;
	private int textureWidth;

	private int textureHeight;
	
	/**
	 * This constructor does not call init(gl), unlike the others.
	 */
	public EnhancedMesh () {
		super (4);
	}
	
	public EnhancedMesh(GL2 gl, TypeArray positions, TypeArray normals,
			TypeArray texCoords, TypeArray indices, TypeArray bc) {
		super(4);
		
		// init must run before the data setters, because setIndicesData uses gl directly.
		init(gl);
		
		if (positions != null) {
			setPositionData(positions);
		}

		if (normals != null) {
			setNormalData(normals);
		}

		if (texCoords != null) {
			setTexCoordData(texCoords);
		}
		
		if (indices != null) {
			setIndicesData(indices);
		}

		
		if (bc != null) {
			setBaricentricData(bc);
		}
		
	}
	

	public EnhancedMesh(GL2 gl, float[] positions, float[] normals,
			float[] texCoords, int[] indices, float bc[]) {
		// Null arrays stay null so the matching buffers are skipped, and indices go into a
		// Uint16Array, so each index must fit in 16 bits.
		this (gl, positions == null ? null :Float32Array.create(positions), 
				normals == null ? null : Float32Array.create(normals), 
				texCoords == null ? null : Float32Array.create(texCoords), 
				indices == null ? null : Uint16Array.create(indices),
				bc == null ? null : Float32Array.create(bc));		
		
		
	}

	public EnhancedMesh(GL2 gl, EnhancedMeshData meshData) {
		this(gl, meshData.getVertices(), meshData.getNormals(), meshData.getTextCoords(), meshData.getTriangles(), meshData.getBarycentric());
		// The begin mode is applied after the buffers are uploaded.
		setBeginMode(meshData.getBeginMode());
	}

	public EnhancedMesh(GL2 gl, MeshData meshData) {
		// Plain MeshData has no barycentric array and no begin mode, so slot 3 stays empty and the
		// begin mode is not set here.
		this(gl, meshData.getVertices(), meshData.getNormals(), meshData.getTextCoords(), meshData.getTriangles(), null);
	}


	public Texture2D getTexture() {
		return texture;
	}

	public void setTexture(Texture2D texture, int width, int height) {
		// The width and height are stored as given; they are not read from the texture.
		this.texture = texture;
		this.textureWidth = width;
		this.textureHeight = height;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	public DrawElementsType getDrawElementType() {
		return elementType;
	}

	public void setDrawElementType(DrawElementsType elementType) {
		this.elementType = elementType;
	}

	public void setPositionIndex(int positionIndex) {
		getVbo(VBO_POSITION_INDEX).setVertexIndex(positionIndex);
	}

	public final void setPositionData(TypeArray positions) {
		setPositionData(positions, DataType.FLOAT, 3);
	}

	public void setPositionData(TypeArray positions, DataType dataType,
			int size) {
		VboConfig vbo = getVbo(VBO_POSITION_INDEX);
		vbo.setDataType(dataType);
		vbo.setDataSize(size);
		createAndBufferArrayData(vbo, positions, BufferUsage.STATIC_DRAW);
		// Integer division gives the vertex count, for example 12 floats with size 3 give 4
		// positions, and any leftover floats are dropped.
		numPositions = positions.getLength() / size;
	}

	public void setNormalIndex(int normalIndex) {
		getVbo(VBO_NORMAL_INDEX).setVertexIndex(normalIndex);
	}

	public final void setNormalData(TypeArray normals) {
		setNormalData(normals, DataType.FLOAT, 3, false);
	}

	public final void setNormalData(TypeArray normals, DataType dataType,
			int size, boolean normalize) {

		VboConfig vbo = getVbo(VBO_NORMAL_INDEX);
		vbo.setDataType(dataType);
		vbo.setDataSize(size);
		vbo.setNormalize(normalize);
		createAndBufferArrayData(vbo, normals, BufferUsage.STATIC_DRAW);
	}

	public void setTexCoordIndex(int texCoordIndex) {
		getVbo(VBO_TEXCOORD_INDEX).setVertexIndex(texCoordIndex);
	}

	public final void setTexCoordData(TypeArray texCoords) {
		setTexCoordData(texCoords, DataType.FLOAT, 2);
	}

	public void setTexCoordData(TypeArray texCoords, DataType dataType,
			int size) {

		VboConfig vbo = getVbo(VBO_TEXCOORD_INDEX);
		vbo.setDataType(dataType);
		vbo.setDataSize(size);
		createAndBufferArrayData(vbo, texCoords, BufferUsage.STATIC_DRAW);
	}

	public final void setIndicesData(TypeArray indices) {
		// Deletes the previous buffer so that calling this again replaces the index data instead
		// of leaving the old buffer allocated.
		if (indexBuffer != null) {
			gl.deleteBuffer(indexBuffer);
		}
		indexBuffer = gl.createBuffer();
		// The buffer must be bound to ELEMENT_ARRAY_BUFFER before bufferData, and it stays bound
		// afterward.
		gl.bindBuffer(BufferTarget.ELEMENT_ARRAY_BUFFER, indexBuffer);
		gl.bufferData(BufferTarget.ELEMENT_ARRAY_BUFFER, indices,
				BufferUsage.STATIC_DRAW);
		numIndices = indices.getLength();
	}

	public int getNumIndices() {
		return numIndices;
	}

	@Override
	protected void disposeImpl() {
		// The index buffer is created here rather than through a VboConfig, so this method deletes
		// it.
		if (indexBuffer != null) {
			gl.deleteBuffer(indexBuffer);
		}
	}

	@Override
	protected void drawImpl() {
		if (indexBuffer != null) {
			gl.drawElements(getBeginMode(), numIndices, getDrawElementType(), 0);
		} else {
			// With no position data set, numPositions is 0 and nothing is drawn.
			gl.drawArrays(getBeginMode(), 0, numPositions);
		}
	}

	@Override
	protected void bindImpl() {
		// bindImpl and unbindImpl change the element binding only when indices exist.
		if (indexBuffer != null) {
			gl.bindBuffer(BufferTarget.ELEMENT_ARRAY_BUFFER, indexBuffer);
		}
	}

	@Override
	protected void unbindImpl() {
		if (indexBuffer != null) {
			gl.bindBuffer(BufferTarget.ELEMENT_ARRAY_BUFFER, null);
		}
	}

	public void setBaricentricIndex(int bcIndex) {
		getVbo(VBO_BC_INDEX).setVertexIndex(bcIndex);
	}

	public final void setBaricentricData(TypeArray bc) {
		// Defaults are three floats per vertex with no normalization, matching the three-float
		// entries written by EnhancedMeshFactory.
		setBaricentricData(bc, DataType.FLOAT, 3, false);
	}

	public void setBaricentricData(TypeArray bc, DataType dataType,
			int size, boolean normalize) {
		VboConfig vbo = getVbo(VBO_BC_INDEX);
		vbo.setDataType(dataType);
		vbo.setDataSize(size);
		vbo.setNormalize(normalize);
		createAndBufferArrayData(vbo, bc, BufferUsage.STATIC_DRAW);
				
	}

}
