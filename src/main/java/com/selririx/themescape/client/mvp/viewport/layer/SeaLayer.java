/*
 * Paints the sea beneath the map: the graphics background takes the preshaded colour, and a
 * rectangle at the sea-level z-index, filled with the unshaded colour, is fitted to the map
 * extents each time a map opens. Both colours are read from preferences and reapplied whenever a
 * preferences change reports a new colour scheme.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.graphics.shape.RectShape;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.CoordBox;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class SeaLayer extends AbstractLayer implements MapOpenedEventHandler {

	private RectShape background;
	/**
	 * Colour codes cached by updateColors; the constructor and the preference handler both read
	 * them right after refreshing them.
	 */
	private int preshadedCode, unshadedCode;
	
	@Inject
	public SeaLayer (
			final EventBus eventBus, DispatchAsync dispatcher, final ViewportDisplay display, MainDisplay mainDisplay, 
			ViewportModel viewport, final Preferences prefs, @Named("slzi") int seeLevelZIndex) {
		super(eventBus, dispatcher, display, viewport, mainDisplay);
		
		updateColors(prefs);
		
		display.getGraphics().setBackgroundColor(preshadedCode);
		
		// Created with zero size; it gets real coordinates and is added to the graphics only in
		// onMapOpened.
		background = new RectShape(seeLevelZIndex, 0, 0, 0, 0, unshadedCode, null, 0, false, false, true);
		
		// we want to listen for preference changes to change the colours
		eventBus.addHandler(PreferencesChangedEvent.TYPE, new PreferencesChangedEvent.Handler() {
			@Override
			public void onPreferencesChanged(PreferencesChangedEvent event) {
				if (event.isColorSchemeChanged()) {
					updateColors(prefs);
					display.getGraphics().setBackgroundColor(preshadedCode);
					background.setFillColor(unshadedCode);
				}
			}
		});
		
	}
	
	private void updateColors(Preferences prefs) {
		preshadedCode = prefs.getColor("PRESHADED_BACKGROUND_COLOR");
		unshadedCode = prefs.getColor("MAP_BACKGROUND_COLOR");		
	}

	@Override
	void onBind() {
		eventBus.addHandler(MapOpenedEvent.TYPE, this);
	}

	@Override
	public void onMapOpened(MapOpenedEvent event) {
		CoordBox ext = event.getResult().getExtents();
		// Every opened map resizes this same rectangle to its extents, with the box values cast to
		// int.
		background.setCoords((int)ext.getX(), (int)ext.getY(), (int)ext.getWidth(), (int)ext.getHeight());
		
		// Added only while it is not yet attached to a display, so later map openings reuse it
		// rather than adding a duplicate.
		if (background.getDisplay() == null) {
			display.getGraphics().add(background);
		}	
	}

}
