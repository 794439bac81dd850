/*
 * Exposes viewport controls to JavaScript, with zoom to a float value or by steps, a mouse mode
 * picked from listed options with a change callback, and visibility of the zoom, mouse-mode and
 * title controls.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface Viewport extends Exportable {
	
	void zoom(float zoom);
	
	void zoomIn();
	
	void zoomOut();
	
	void zoomReset();
	
	OptionItem getMouseMode();
	
	OptionItem[] getAvailableMouseModes();
	
	/**
	 * The two overloads let callers pass either a plain string or an OptionItem from
	 * getAvailableMouseModes.
	 */
	void setMouseMode(String mode);
	
	void setMouseMode(OptionItem mode);
	
	void setMouseModeHandler(StateCallback handler);
	
	VisibilityState getZoomVisibility();

	VisibilityState getMouseModeVisibility();

	VisibilityState getTitleVisibility();	
}
