/*
 * Describes a window of selected items for JavaScript, given by first row index and row count,
 * with navigation requests, a fetch that reports through a CompletionCallback, and pin visibility.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface SelectionPage extends Exportable {
	
	void setStateHandler(StateCallback status);

	int getFirstRowIndex();
	
	int getRowCount();
	
	ContentItem[] getFetchResults();
	
	void fetch(CompletionCallback handler);
	
	void requestNext();
	
	void requestPrevious();
	
	void requestFirst();
	
	boolean hasNext();
	
	boolean hasPrev();
	
	VisibilityState getPinsVisibility();
	
	void displayProgress();
}
