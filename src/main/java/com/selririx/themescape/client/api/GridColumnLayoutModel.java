/*
 * A layout model over a GWT AbstractCellTable that lets JavaScript reach columns by integer index,
 * set the empty-table message, and register attach and state callbacks.
 */
package com.selririx.themescape.client.api;

import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.selririx.themescape.client.model.LayoutModel;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface GridColumnLayoutModel extends LayoutModel<AbstractCellTable>, Exportable {

	/**
	 * Redeclared from LayoutModel with the AttachCallback type.
	 */
	@Override
	void setAttachHandler(AttachCallback cb);
	
	void setStateHandler(StateCallback handler);
	
	GridColumn getColumn(int idx);	
	
	void setEmptyDataMessage(String message);
}
