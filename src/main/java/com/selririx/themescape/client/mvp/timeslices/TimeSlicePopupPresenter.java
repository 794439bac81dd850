/*
 * Popup presenter that, when constructed, places the injected time slice table presenter into
 * CONTENT_SLOT of its view; it adds no binding logic of its own.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.View;

/**
 * A MVP presenter for the popup of the time slice table.
 */
@Singleton
public class TimeSlicePopupPresenter extends
		PresenterWidget<TimeSlicePopupPresenter.MyView> {
	public interface MyView extends View {
	};

	/**
	 * Slot key that the view matches by reference in setInSlot.
	 */
	public static final Object CONTENT_SLOT = new Object();

	@Inject
	public TimeSlicePopupPresenter(final EventBus eventBus, final MyView view,
			TimeSliceTablePresenter timeSliceTable) {
		super(eventBus, view);

		setInSlot(CONTENT_SLOT, timeSliceTable, false);
	}

	@Override 
	protected void onBind() {
	}
}
