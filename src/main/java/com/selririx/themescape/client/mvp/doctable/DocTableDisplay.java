/*
 * Declares what the document-table presenter needs from its view: value holders for page size,
 * sort order, sort option and the pins option; click sources for paging, marking, unmarking,
 * marking all, export and the original document; and enable or visibility switches for those
 * controls and the detail panels. getTable exposes the rows as HasData.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.view.client.HasData;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;
import com.selririx.themescape.client.widget.HasHref;
import com.selririx.themescape.shared.QueryOptions;

public interface DocTableDisplay<T> extends CellDisplay<T> {

	HasValue<Integer> getPageSize();

	HasValue<QueryOptions.SortOrder> getSortBy();

	HasValue<Boolean> getShowPinsOption();

	HasValue<QueryOptions.SortOptions> getSortOption();

	HasText getStatusLabel();

	HasVisibility getDetailsVisibility();

	HasBeforeSelectionHandlers getTabDetails();

	HasEnabled getTabDetailsEnable();

	HasValue<Integer> getActiveTab();

	HasClickHandlers getPrevClick();

	HasClickHandlers getNextClick();

	HasClickHandlers getMarkDocClick();

	HasClickHandlers getUnmarkDocClick();
	
	HasClickHandlers getMarkAllClick();

	HasClickHandlers getOrigDocClick();

	HasVisibility getOrigDocVisibility();

	HasClickHandlers getExportClick();

	HasVisibility getMarkDocVisibility();

	HasVisibility getUnmarkDocVisibility();

	HasEnabled getMarkAllEnabled();

	HasEnabled getPrevEnabled();

	HasEnabled getNextEnabled();

	HasText getEmptyTableText();

	HasColumnSortHandlers getSorter();

	HasData<T> getTable();

	HasHref getDocumentUrl();

	/**
	 * Takes a row index into the table.
	 */
	void ensureRowVisible(int row);

	/**
	 * Lets the presenter show or hide the date column at run time, after the column layout has
	 * built it.
	 */
	void showDateColumn(boolean show);

	HasVisibility getDocDeatilPanel();

	HasVisibility getDocSummeryPanel();

}
