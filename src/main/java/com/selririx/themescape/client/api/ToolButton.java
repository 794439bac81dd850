package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface ToolButton extends Exportable {

	VisibilityState getVisibility();

	EnabledState getEnabled();

	/**
	 * Set the visible title of the button.
	 * 
	 * @param title A clear text title of the button.
	 */
	void setTitle(String title);

	/**
	 * The click handler is a StateCallback, so a plain JavaScript function can be passed.
	 */
	void setClickHandler(StateCallback handler);
}
