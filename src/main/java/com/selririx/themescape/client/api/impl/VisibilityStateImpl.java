/*
 * Forwards visibility reads and writes to a wrapped HasVisibility and keeps no state of its own.
 * The other classes here use it for buttons, parts of the viewport display and the pins flag of
 * the top-ten page.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.ui.HasVisibility;
import com.selririx.themescape.client.api.VisibilityState;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implements the VisibilityState interface.
 */
@Export("VisibilityState")
@ExportPackage("")
public class VisibilityStateImpl implements VisibilityState {

    private final HasVisibility visibility;

    @NoExport
    VisibilityStateImpl(HasVisibility visibility) {
        this.visibility = visibility;
    }
    
    public boolean isVisible() {
       return visibility.isVisible();
    }

    public void setVisible(boolean visible) {
        visibility.setVisible(visible);
    }
}
