/*
 * Popup view contract for publish setup: an editable title, text fields for description, size,
 * created and modified, a save button and its enabled state, and a busy flag.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;

/**
 * Getting and setting the PublishSetup fields.
 * 
 */
public interface PublishSetupDisplay extends PopupView, BaseDisplay {
	/**
	 * @return the save button.
	 */
	HasClickHandlers getSaveButton();

	HasEnabled saveEnabled();

	HasValue<String> title();

	HasText description();

	HasText size();

	HasText created();

	HasText modified();

	HasValue<Boolean> getBusyState();
}
