/*
 * Draws a single fixed polygon, colored with the contour line and gradient colors from the
 * preferences, onto the viewport graphics when bound. It registers for viewport changes but does
 * nothing with them, so the shape never changes after it is added.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class MockLayer extends AbstractLayer implements ViewportChangedHandler {

    private PolyShape contours;

    @Inject
    MockLayer(EventBus eventBus, DispatchAsync dispatcher, ViewportDisplay display,
            MainDisplay mainDisplay, Preferences prefs, ViewportModel viewport) {
        super(eventBus, dispatcher, display, viewport, mainDisplay);
        int lineColor = prefs.getColor("CONTOUR_COLOR");
        int fillColor = prefs.getColor("CONTOUR_GRADIENT5");
        // The polygon is built once from constant coordinates and a line width of 1, and is added
        // to the graphics in onBind, not here.
        contours = new PolyShape(
                0,
                new int[][] { { 24576, 16384, 40960, 16384, 49152, 32768, 40960, 49152, 24576, 49152, 16384, 32768 } },
                lineColor, fillColor, 1);
    }

    @Override
    void onBind() {
        eventBus.addHandler(ViewportChangedEvent.TYPE, this);
        display.getGraphics().add(contours);
    }

    /**
     * Registered in onBind, but the handler ignores the event, so the polygon is never updated.
     */
    @Override
    public void onViewportChanged(ViewportChangedEvent vce) {
    }

}
