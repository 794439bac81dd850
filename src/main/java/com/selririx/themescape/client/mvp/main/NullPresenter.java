/*
 * Presenter widget with no behavior of its own: one injected instance that binds a NullDisplay to
 * the event bus.
 */
package com.selririx.themescape.client.mvp.main;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;

@Singleton
public class NullPresenter extends PresenterWidget<NullDisplay> {

	@Inject
	public NullPresenter(NullDisplay display, EventBus eventBus) {
		super(eventBus, display);
	}

}
