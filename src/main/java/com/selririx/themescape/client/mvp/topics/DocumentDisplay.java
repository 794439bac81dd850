/*
 * Contract for the document topics view: a cell display plus a settable text for the empty table.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.user.client.ui.HasText;
import com.selririx.themescape.client.widget.CellDisplay;

public interface DocumentDisplay<T> extends CellDisplay<T> {
	HasText getEmptyTableText();
}
