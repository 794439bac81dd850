/*
 * Place manager whose default place is the viewport-and-selection token "vp-sel", revealed without
 * touching the browser URL.
 */
package com.selririx.themescape.client.place;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.proxy.PlaceManagerImpl;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.gwtplatform.mvp.client.proxy.TokenFormatter;

import java.util.logging.Logger;

@Singleton
public class ThemescapePlaceManager extends PlaceManagerImpl {
	
	private static Logger logger = Logger.getLogger(ThemescapePlaceManager.class.getName());
	
	@Inject
	public ThemescapePlaceManager(EventBus eventBus, TokenFormatter tokenFormatter) {
		super(eventBus, tokenFormatter);
	}

	/**
	 * Uses the same "vp-sel" token that ViewportAndSelectionPlace answers to in matchesRequest.
	 */
	@Override
	public void revealDefaultPlace() {
		// reveal without updating the browser url
		revealPlace(new PlaceRequest("vp-sel"), false);
	}

}
