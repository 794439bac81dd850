/*
 * Contract for the summary topics view: a cell display with an empty-table text and an integer
 * source-count value.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.selririx.themescape.client.widget.CellDisplay;

public interface SummaryDisplay<T> extends CellDisplay<T> {
	HasText getEmptyTableText();

	HasValue<Integer> getSourceCount();
}
