/*
 * Styles the pager from DocTablePager.css alone, without the default SimplePager stylesheet,
 * unlike the grid resources.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.user.cellview.client.SimplePager;

public interface DocTablePagerResources extends SimplePager.Resources {

	@Source("com/selririx/themescape/client/mvp/doctable/DocTablePager.css")
	Style simplePagerStyle();

	interface Style extends SimplePager.Style {
		String PAGER_CSS = "com/selririx/themescape/client/mvp/doctable/DocTablePager.css";
	}
}
