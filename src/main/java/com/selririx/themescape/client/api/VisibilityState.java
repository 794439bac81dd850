/*
 * Exposes one boolean visible flag to JavaScript through a getter and setter, shared by tool
 * buttons, viewport controls and selection pins.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface VisibilityState extends Exportable {
	
	boolean isVisible();
	
	void setVisible(boolean visible);
}
