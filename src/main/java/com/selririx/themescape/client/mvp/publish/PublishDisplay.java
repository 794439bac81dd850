/*
 * Popup view contract for publishing: text holders for title, description, group and slice counts,
 * plus click sources for the setup and publish buttons.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasText;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface PublishDisplay extends PopupView, BaseDisplay
{
	HasText	title();
	HasText	description();
	HasText	groupCount();
	HasText	sliceCount();
	HasClickHandlers getSetupButton();
	HasClickHandlers getPublishButton();
}
