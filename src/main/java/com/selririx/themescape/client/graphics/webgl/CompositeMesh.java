/*
 * Draws a fixed list of child meshes one after another. It also keeps a string mode flag per child
 * in a map for callers to read. It has no vertex buffers of its own, which is why it passes an
 * empty VboConfig array.
 */
package com.selririx.themescape.client.graphics.webgl;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.mesh.AbstractMesh;
import gwt.g3d.client.mesh.VboConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeMesh extends AbstractMesh implements Iterable<AbstractMesh> {

	private List<AbstractMesh> items;
	private Map<AbstractMesh, String> modeFlagMap = new HashMap<AbstractMesh, String>();
	
	public CompositeMesh(GL2 gl, AbstractMesh... items) {
		super(new VboConfig[0]);
		init(gl);
		// Arrays.asList gives a fixed-size list backed by the varargs array, and its order is both
		// the draw order and the iteration order.
		this.items = Arrays.asList(items);
	}
	
	public void setModeFlag(AbstractMesh item, String modeFlag) {
		modeFlagMap.put(item,modeFlag);
	}

	public String getModeFlag(AbstractMesh item) {
		// Returns null for a child that never had a flag set.
		return modeFlagMap.get(item);
	}

	@Override
	protected void drawImpl() {
		for (AbstractMesh mesh : items) {
			mesh.draw();
		}
	}

	@Override
	public Iterator<AbstractMesh> iterator() {
		return items.iterator();
	}
	

}
