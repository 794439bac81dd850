/*
 * Extends DataGrid's resources so the group grid's style stacks GroupGrid.css on top of GWT's
 * default DataGrid CSS, with later rules overriding earlier ones.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.user.cellview.client.DataGrid;

public interface GroupGridResources extends DataGrid.Resources {

	interface Style extends DataGrid.Style {
		String GROUP_CSS = "com/selririx/themescape/client/mvp/groups/GroupGrid.css";
	}

	@Source({DataGrid.Style.DEFAULT_CSS, Style.GROUP_CSS})
	Style dataGridStyle();
}
