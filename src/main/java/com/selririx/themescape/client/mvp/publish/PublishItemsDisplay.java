/*
 * View contract for moving items between published and unpublished lists: the presenter toggles
 * and listens to the publish and unpublish actions and sets both list captions.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.gwtplatform.mvp.client.View;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface PublishItemsDisplay extends View, BaseDisplay
{

	HasEnabled publishEnabled();

	HasEnabled unpublishEnabled();

	HasClickHandlers publishClick();

	HasClickHandlers unpublishClick();

	HasText publishedListLabel();

	HasText unpublishedListLabel();

}
