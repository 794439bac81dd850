/*
 * Exposes the current selection to JavaScript, with its status, size and exactness, a mode and
 * sort order chosen from listed options, and a cursor for reading items.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface ContentItemSelection extends Exportable {
	
	String getStatus();
	
	int getSize();
	
	boolean isExact();
	
	void setStateHandler(StateCallback status);
	
	OptionItem getMode();
	
	OptionItem[] getAvailableModes();
	
	/**
	 * Mode and sort each have a String overload and an OptionItem overload, so callers may pass a
	 * plain string or a listed item.
	 */
	void setMode(String mode);
	
	void setMode(OptionItem item);
	
	OptionItem getSort();
	
	void setSort(String item);
	
	void setSort(OptionItem mode);
		
	OptionItem[] getAvailableSortOrders();
	
	/**
	 * The outcome arrives through handler, not as a return value.
	 */
	void select(String[] ids, boolean add, CompletionCallback handler);

	ContentItemCursor getCursor();
}
