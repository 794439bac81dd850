/*
 * Popup view that builds its published and unpublished panels, their labels and the two buttons
 * from a UiBinder template, and receives list content through slots. Each Display accessor returns
 * the bound widget itself, so the presenter enables, listens to and labels those widgets directly.
 * startProcessing and stopProcessing do nothing here.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

public class PublishItemsView extends PopupViewImpl implements PublishItemsDisplay
{
	interface MyUiBinder extends UiBinder<Widget, PublishItemsView>
	{
	}

	private static MyUiBinder	uiBinder	= GWT.create(MyUiBinder.class);

	@UiField
	Label						pubLabel;
	@UiField
	Label						unpubLabel;
	@UiField
	Panel						unpubPanel;
	@UiField
	Panel						pubPanel;
	@UiField
	Button						publish;
	@UiField
	Button						unpublish;

	@Inject
	public PublishItemsView(EventBus eventBus, UIMessages messages, Resources images)
	{
		super(eventBus);
		// Must come first: createAndBindUi fills the @UiField widgets that the next two lines use.
		initWidget(uiBinder.createAndBindUi(this));
		// Returning false from onselectstart stops text selection inside the lists in browsers
		// that fire that event.
		pubPanel.getElement().setAttribute("onselectstart", "return false;");
		unpubPanel.getElement().setAttribute("onselectstart", "return false;");
	}

	@Override
	public void startProcessing()
	{
	}

	@Override
	public void stopProcessing()
	{
	}

	public void addToSlot(Object slot, IsWidget content)
	{
		// Slots are matched by identity against the presenter's static keys; content for any other
		// slot is dropped.
		if (slot == PublishItemsPresenter.unpublishedSlot)
		{
			unpubPanel.add(content);
		}
		else if (slot == PublishItemsPresenter.publishedSlot)
		{
			pubPanel.add(content);
		}
	}

	public HasEnabled publishEnabled()
	{
		return publish;
	}

	public HasEnabled unpublishEnabled()
	{
		return unpublish;
	}

	public HasClickHandlers publishClick()
	{
		return publish;
	}

	public HasClickHandlers unpublishClick()
	{
		return unpublish;
	}

	public HasText publishedListLabel()
	{
		return pubLabel;
	}

	public HasText unpublishedListLabel()
	{
		return unpubLabel;
	}
}
