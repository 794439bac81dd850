/*
 * Callback interface through which ColorSchemeChangedEvent reaches each registered handler.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ColorSchemeChangedHandler extends EventHandler {
    public void onColorSchemeChanged(ColorSchemeChangedEvent event);
}
