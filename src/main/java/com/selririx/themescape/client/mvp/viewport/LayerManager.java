/*
 * Interface for adding and removing layers and for reading the current event's view coordinates.
 */
package com.selririx.themescape.client.mvp.viewport;

import com.selririx.themescape.client.mvp.viewport.layer.Layer;

public interface LayerManager {
	int getEventViewX();
	int getEventViewY();
	void addLayer(Layer layer);
	void removeLayer(Layer layer);
}
