/*
 * Presenter widget for a popup holding the group table; at construction it puts the injected
 * GroupTablePresenter into CONTENT_SLOT.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.View;

@Singleton
public class GroupPopupPresenter extends PresenterWidget<GroupPopupPresenter.MyView> {
	
	/**
	 * A plain Object used as a slot key, matched by identity in the view's setInSlot.
	 */
	public static final Object CONTENT_SLOT = new Object();
	
	public interface MyView extends View {}

	@Inject
	public GroupPopupPresenter(EventBus eventBus, MyView view, 
			GroupTablePresenter groupTable) {
		super(eventBus, view);
		setInSlot(CONTENT_SLOT, groupTable, false);
	}

	@Override
	protected void onBind() {
	}
}
