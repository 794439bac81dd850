/*
 * Popup view that hosts the group table. UiBinder builds the popup and a content panel, and
 * setInSlot for CONTENT_SLOT replaces whatever that panel holds with the given widget. Resources
 * and messages are used by the template, so they are assigned before binding.
 */
package com.selririx.themescape.client.mvp.groups;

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

@Singleton
public class GroupPopupView extends PopupViewImpl implements GroupPopupPresenter.MyView {

	interface MyUiBinder extends UiBinder<Widget, GroupPopupView> {}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField PopupPanel popup;
	@UiField Panel content;

	/**
	 * Provided fields must be set before createAndBindUi reads them.
	 */
	@UiField(provided = true) Resources res;
	@UiField(provided = true) UIMessages msg;

	private final MainDisplay mainDisplay;
	
	@Inject
	public GroupPopupView(final UIMessages msg, final Resources res, 
			MainDisplay mainDisplay, DispatchAsync dispatcher,
			EventBus eventBus) {
		super(eventBus);
		
		this.msg = msg;
		this.res = res;
		this.mainDisplay = mainDisplay;
		// Binding fills popup and content, so setInSlot works only after this point.
		initWidget(uiBinder.createAndBindUi(this));

		popup.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
			}
		});
	}

	@Override
    public void show(){
	    super.show();
    }
	
	/**
	 * Only CONTENT_SLOT is handled, compared with ==, and other slots are ignored. Clearing first
	 * keeps a single child, so repeated calls swap the content instead of stacking it.
	 */
	public void setInSlot(Object slot, IsWidget content) {
		if (slot == GroupPopupPresenter.CONTENT_SLOT) {
			this.content.clear();
			this.content.add(content);
		}
	}
}
