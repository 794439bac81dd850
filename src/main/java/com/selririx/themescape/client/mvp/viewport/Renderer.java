/*
 * Single-method callback interface with a no-argument render action.
 */
package com.selririx.themescape.client.mvp.viewport;

public interface Renderer {
	void render();
}
