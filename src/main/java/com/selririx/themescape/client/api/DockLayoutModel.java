/*
 * A layout model over a GWT DockLayoutPanel that JavaScript can use to reach the edge docks, set
 * an animation duration and register a state callback.
 */
package com.selririx.themescape.client.api;

import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.selririx.themescape.client.model.LayoutModel;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface DockLayoutModel extends LayoutModel<DockLayoutPanel>, Exportable {
	
	int getAnimationDuration();
	
	void setAnimationDuration(int millis);
	
	/**
	 * Only the north, south, west and east docks have getters; no center dock is offered.
	 */
	Dock getNorth();
	
	Dock getSouth();
	
	Dock getWest();
	
	Dock getEast();	
	
	void setStateHandler(StateCallback cb);
}
