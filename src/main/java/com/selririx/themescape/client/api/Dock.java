package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

/**
 * One edge slot of a DockLayoutModel. Sizes are doubles because DockLayoutPanel measures its slots
 * that way.
 */
@Export
@ExportPackage("")
public interface Dock extends Exportable {
	
	DockLayoutModel getOwner();
	
	/**
	 * Get the size of this component in the widget.
	 * 
	 * @return The widget's size.
	 */
	double getSize();
	
	/**
	 * Explicitly set the size of this component in the widget.
	 * 
	 * @param size The new size.
	 */	
	void setSize(double size);
	
	/**
	 * Fills the dock slot with this element.
	 * 
	 * @param elem The element to set.
	 */
	void setElement(JsElement elem);
}
