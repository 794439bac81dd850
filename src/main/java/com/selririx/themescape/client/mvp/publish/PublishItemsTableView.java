/*
 * Table view for publish-setup item lists; it adds nothing to DtoTableView beyond injecting the
 * DataGrid resources bound under the name "pubsetup", which style the grid.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.user.cellview.client.DataGrid;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.mvp.common.DtoTableView;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

public class PublishItemsTableView<T> extends DtoTableView<T>
{

	@Inject
	public PublishItemsTableView(UIMessages messages, Resources res, @Named("pubsetup") DataGrid.Resources gridResources)
	{
		super(messages, res, gridResources);
	}
}
