/*
 * Concrete document topics view. The injected "sttc" topic count serves as both the first page
 * size and the scroll increment. It binds the UiBinder template, attaches the "summary" layout
 * model to the root panel, and uses a Label as the grid's empty-table widget, which the presenter
 * updates through getEmptyTableText.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

public class DocumentView<T> extends AbstractTopicsView<T> implements
		DocumentDisplay<T>, RequiresResize {
	static interface MyUiBinder extends UiBinder<Widget, DocumentView> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	private final Label emptyTableText = new Label();

	@Inject
	public DocumentView(UIMessages messages, Resources res,
			@Named("summary") LayoutModel<DockLayoutPanel> layout,
			@Named("sttc") int targetTopicCount, 
			@Named("document") DataGrid.Resources gridResources) {
		// The same count serves as the initial page size and the increment: 25 gives a first page
		// of 25 rows, and each fill adds 25 more.
		super(messages, res, targetTopicCount, targetTopicCount, gridResources);

		this.msg = messages;
		this.res = res;

		/*
		 * Property setters for @UiField annotated fields are called inside this
		 * call.
		 */
		initWidget(uiBinder.createAndBindUi(this));
		// root is assigned only inside createAndBindUi, so the layout can be attached only after
		// binding.
		layout.attach(root);

		// The presenter changes this label's text according to whether a document is selected.
		grid.setEmptyTableWidget(emptyTableText);
		grid.setLoadingIndicator(new Image(res.dataGridLoading()));
	}

	@Override
	public HasText getEmptyTableText() {
		return emptyTableText;
	}
}
