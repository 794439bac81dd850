/*
 * Adapts a GWT HasEnabled object to the EnabledState interface exported to JavaScript; both
 * methods pass straight through to it, so this class keeps no enabled flag of its own.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.ui.HasEnabled;
import com.selririx.themescape.client.api.EnabledState;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implements the EnabledState interface.
 */
@Export("EnabledState")
@ExportPackage("")
public class EnabledStateImpl implements EnabledState {

    private final HasEnabled enabled;

    /**
     * Hidden from JavaScript, and package-private, so only Java code in this package can wrap a
     * widget.
     */
    @NoExport
    EnabledStateImpl(HasEnabled enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.setEnabled(enabled);
    }
}
