package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.DataGrid;

/**
 * Client bundle for the setup data grid, with project styles added to the stock DataGrid styles.
 */
public interface PublishSetupGridResources extends
		DataGrid.Resources {
	/**
	 * The styles used in this widget.
	 */
	@ClientBundle.Source({
			// The default DataGrid CSS is listed first, so equally specific rules from
			// PublishSetupGrid.css override it.
			DataGrid.Style.DEFAULT_CSS,
			"com/selririx/themescape/client/mvp/publish/PublishSetupGrid.css" })
	Style dataGridStyle();

	/**
	 * Styles used by this widget.
	 */
	interface Style extends DataGrid.Style {
		/**
		 * The path to the CSS styles used by this resource.
		 */
		@SuppressWarnings("nls")
		String PUBLISHSETUP_CSS = "com/selririx/themescape/client/mvp/publish/PublishSetupGrid.css";
	}
}
