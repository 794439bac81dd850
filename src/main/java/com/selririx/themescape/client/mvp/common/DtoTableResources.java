package com.selririx.themescape.client.mvp.common;

import com.google.gwt.user.cellview.client.DataGrid;

public interface DtoTableResources extends DataGrid.Resources {

	interface Style extends DataGrid.Style {
		String DTO_TABLE_CSS = "com/selririx/themescape/client/mvp/common/DtoTable.css";
	}

	/**
	 * The table CSS comes after the default CSS, so its rules override the defaults.
	 */
	@Source({DataGrid.Style.DEFAULT_CSS, Style.DTO_TABLE_CSS})
	Style dataGridStyle();
}
