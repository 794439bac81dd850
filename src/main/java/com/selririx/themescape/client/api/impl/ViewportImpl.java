/*
 * Exported Viewport API. Zoom requests go to ViewportModel, while mouse mode and the visibility of
 * viewport parts go to ViewportDisplay. Mouse modes are exposed as OptionItems that the injected
 * factory builds from the MouseMode enum, and a mode can be set either by item or by its string
 * value.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.OptionItem;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.api.Viewport;
import com.selririx.themescape.client.api.VisibilityState;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.UIMessages;

import java.util.ArrayList;
import java.util.List;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implements the Viewport interface.
 */
@Export("Viewport")
@ExportPackage("")
public class ViewportImpl implements Viewport {

    private final ViewportModel viewport;
    /**
     * Zoom step injected by name. zoomIn divides by it and zoomOut multiplies by it.
     */
    private final double viewportZoomStep;
    private final ViewportDisplay display;
    private final UIMessages msg;
    private final OptionFactory<ViewportDisplay.MouseMode> optionFactoryForMouseMode;

    @Inject
    @NoExport
    ViewportImpl(ViewportModel viewport, ViewportDisplay display, UIMessages msg,
                 OptionFactory<ViewportDisplay.MouseMode> optionFactoryForMouseMode,
                 @Named("vpzs") double viewportZoomStep) {
        this.viewport = viewport;
        this.viewportZoomStep = viewportZoomStep;
        this.display = display;
        this.optionFactoryForMouseMode = optionFactoryForMouseMode;
        this.msg = msg;
    }


    public void zoom(float factor) {
        // The factor is inverted before it reaches the model. For example, zoom(2) calls
        // viewport.zoom(0.5), the same as zoomIn with a step of 2. A factor of 0 gives infinity
        // through double division.
        viewport.zoom(1.0/factor);
    }

    public void zoomIn() {
        // With a step of 1.25, this calls viewport.zoom(0.8).
        viewport.zoom(1.0/viewportZoomStep);
    }

    public void zoomOut() {
        viewport.zoom(viewportZoomStep);
    }

    public void zoomReset() {
        viewport.zoomReset();
    }

    public OptionItem getMouseMode() {
        // Builds a new item from the mode currently held by the display, passing null as the
        // second argument.
        return optionFactoryForMouseMode.createInstance(
                display.getMouseMode().getValue(), null);
    }

    public OptionItem[] getAvailableMouseModes() {
        // One item per MouseMode constant, in the enum's declaration order.
        List<OptionItemImpl> list = new ArrayList<OptionItemImpl>();
        for (ViewportDisplay.MouseMode mode : ViewportDisplay.MouseMode.values()) {
            list.add(optionFactoryForMouseMode.createInstance(mode, null));
        }
        OptionItemImpl[] modes = new OptionItemImpl[list.size()];
        return list.toArray(modes);
    }

    private void setMouseMode(OptionItemImpl<ViewportDisplay.MouseMode> mode) {
        // The true argument makes setValue fire a value change event, so handlers added through
        // setMouseModeHandler run.
        display.getMouseMode().setValue(mode.getBackedEnum(), true);
    }

    public void setMouseMode(OptionItem mode) {
        // Only items built by this class work: any other OptionItem implementation fails at the
        // cast.
        setMouseMode((OptionItemImpl)mode);
    }
    public void setMouseMode(String value) {
        // Matches by string value. If no mode matches, nothing changes and no error is raised.
        for( OptionItem mode : getAvailableMouseModes()) {
            if( value.equals(mode.getValue())) {
                setMouseMode((OptionItemImpl)mode);
                return;
            }
        }
    }

    public void setMouseModeHandler(final StateCallback callback) {
        // Each call adds another handler, and earlier callbacks stay registered.
        display.getMouseMode().addValueChangeHandler(new ValueChangeHandler<ViewportDisplay.MouseMode>() {
            public void onValueChange(ValueChangeEvent<ViewportDisplay.MouseMode> event) {
                callback.onStateChanged();
            }
        });
    }
    
    public VisibilityState getZoomVisibility() {
        // Each call wraps the display's live visibility object, so a change is applied
        // immediately.
        return new VisibilityStateImpl(display.getZoomVisibility());
    }

    public VisibilityState getMouseModeVisibility() {
        return new VisibilityStateImpl(display.getMouseModeVisibility());
    }

    public VisibilityState getTitleVisibility() {
        return new VisibilityStateImpl(display.getTitleVisibility());
    }
}
