/*
 * Styles the grid by loading the default DataGrid CSS and then DocTableGrid.css, so the later
 * rules can override the defaults.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.user.cellview.client.DataGrid;

public interface DocTableGridResources extends DataGrid.Resources {

	@Source({ DataGrid.Style.DEFAULT_CSS, Style.DOCTABLE_CSS })
	Style dataGridStyle();

	interface Style extends DataGrid.Style {
		String DOCTABLE_CSS = "com/selririx/themescape/client/mvp/doctable/DocTableGrid.css";
	}
}
