/*
 * Delivers a ColorScheme to ColorSchemeChangedHandler instances registered under TYPE. The scheme
 * is fixed at construction and is passed on unchecked, exactly as the sender gave it.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.client.resources.scheme.ColorScheme;

public class ColorSchemeChangedEvent extends GwtEvent<ColorSchemeChangedHandler> {
    
    /**
     * A shared static key that handlers must register with to receive this event.
     */
    public static Type<ColorSchemeChangedHandler> TYPE = new Type<ColorSchemeChangedHandler>();
    private final ColorScheme colorScheme;
    
    public ColorSchemeChangedEvent(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }
    
    @Override
    public Type<ColorSchemeChangedHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(ColorSchemeChangedHandler handler) {
        handler.onColorSchemeChanged(this);
    }
    
    public ColorScheme getColorScheme() {
        return colorScheme;
    }
}
