/*
 * Contract the group-edit presenter uses to drive its popup view without touching widgets. Each
 * method returns one narrow GWT capability for a single control: its value, text, enabled flag,
 * visibility, click source or row data. T is the row type shown in the item list.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.view.client.HasData;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface EditGroupDisplay<T> extends PopupView, BaseDisplay {

	HasValue<String> getQuery();

	HasText getNameLabel();

	HasClickHandlers getOkButton();

	HasEnabled getOkEnabled();

	HasClickHandlers getCancelButton();

	HasValue<String> getGroupName();

	HasValue<Boolean> getPublishCheckBox();

	HasText getModDate();

	HasText getCreateDate();
	
	HasText getType();

	HasText getDocCount();

	HasText getPopupCaption();

	HasVisibility getSearchPanelVisibility();

	HasVisibility getSelectionPanelVisibility();

	HasData<T> getItemData();

	HasClickHandlers getRemoveClick();

	HasEnabled getRemoveEnabled();

	HasValue<String> getItemFilter();

	HasText getEmptyListLabel();

	/**
	 * Setting true marks the view busy; EditGroup also disables save while busy.
	 */
	HasValue<Boolean> getBusyState();
	
	void setScrollPanelProperty();
}
