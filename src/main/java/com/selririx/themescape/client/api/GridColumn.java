package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface GridColumn extends Exportable {
	
	/**
	 * Each column belongs to one GridColumnLayoutModel, which wraps a cell table.
	 */
	GridColumnLayoutModel getOwner();
	
	/**
	 * Set the column's width as a CSS-compatible size string.
	 * 
	 * @param width A CSS size string, like "80px" or "40%".
	 */
	void setWidth(String width);

	void setSortable(boolean sortable);
}
