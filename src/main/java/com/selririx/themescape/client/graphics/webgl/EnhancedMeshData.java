/*
 * Adds three things to MeshData: the primitive begin mode, per-vertex barycentric floats and a
 * center array. The constructors pass geometry to the superclass and set whichever extras they
 * take. Any extra not given stays null.
 */
package com.selririx.themescape.client.graphics.webgl;

import gwt.g3d.client.gl2.enums.BeginMode;
import gwt.g3d.client.primitive.MeshData;

public class EnhancedMeshData extends MeshData {
	/**
	 * Three floats per vertex when produced by EnhancedMeshFactory. EnhancedMesh uploads it to its
	 * barycentric slot, or skips that slot when it is null.
	 */
	private float[] barycentric;
	/**
	 * Only the seven-argument constructor or setCenter sets it.
	 */
	private float center[];
	/**
	 * EnhancedMesh passes this to setBeginMode, and it is null only after the no-argument
	 * constructor.
	 */
	private BeginMode beginMode;

	public EnhancedMeshData() {
	}
	
	public EnhancedMeshData(BeginMode beginMode, float[] vertices, int[] triangles,
			float[] normals, float[] textCoords) {
		super(vertices, triangles, normals, textCoords);
		this.beginMode = beginMode;
	}
	public EnhancedMeshData(BeginMode beginMode, float[] vertices, int[] triangles,
			float[] normals, float[] textCoords, float[] barycentric) {
		super(vertices, triangles, normals, textCoords);
		this.beginMode = beginMode;
		this.barycentric = barycentric;
	}
	
	public EnhancedMeshData(BeginMode beginMode, float[] vertices, int[] triangles,
			float[] normals, float[] textCoords, float[] barycentric, float[] center) {
		super(vertices, triangles, normals, textCoords);
		this.beginMode = beginMode;
		this.barycentric = barycentric;
		this.center =center;
	}

	public float[] getCenter() {
		return center;
	}

	public void setCenter(float[] center) {
		this.center = center;
	}

	public float[] getBarycentric() {
		return barycentric;
	}

	public void setBarycentric(float[] barycentric) {
		this.barycentric = barycentric;
	}

	public BeginMode getBeginMode() {
		return beginMode;
	}

	public void setBeginMode(BeginMode beginMode) {
		this.beginMode = beginMode;
	}
	


}
