/*
 * Builds the popup that hosts the query tool from a UiBinder template, using the injected message
 * and resource bundles that the template reads. The presenter puts the query tool into the popup
 * through setInSlot, which replaces whatever the content panel held before.
 */
package com.selririx.themescape.client.mvp.query;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Default {@link QueryPopupPresenter view}.
 */
@Singleton
public class QueryPopupView extends PopupViewImpl implements
		QueryPopupPresenter.MyView {

	interface MyUiBinder extends UiBinder<Widget, QueryPopupView> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField
	PopupPanel popup;
	@UiField
	Panel content;

	@UiField(provided = true)
	Resources res;

	@UiField(provided = true)
	UIMessages msg;

	private final MainDisplay mainDisplay;
	
	@Inject
	public QueryPopupView(UIMessages msg, Resources res, MainDisplay mainDisplay,
			DispatchAsync dispatcher, final EventBus eventBus) {

		super(eventBus);
		// msg and res are provided UiFields, so they must be assigned before createAndBindUi runs,
		// because the template reads them while it builds the widget.
		this.msg = msg;
		this.res = res;
		this.mainDisplay = mainDisplay;
		Widget widget = uiBinder.createAndBindUi(this);
		initWidget(widget);
		popup.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
			}
		});
	}

	@Override
	public void show() {
		super.show();
	}
	
	/**
	 * Only the content slot is handled, and any other slot is ignored. Clearing the panel first
	 * means it holds at most one widget, so putting the query tool in again replaces it instead of
	 * adding a copy.
	 */
	public void setInSlot(Object slot, IsWidget content) {
		if (slot == QueryPopupPresenter.CONTENT_SLOT) {
			this.content.clear();
			this.content.add(content);
		} 
	}

}
