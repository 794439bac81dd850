/*
 * Exposes a GWT button as the exported ToolButton API. Visibility and enabled state are live
 * wrappers around the button itself, and clicks are forwarded to a StateCallback.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ButtonBase;
import com.selririx.themescape.client.api.EnabledState;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.api.ToolButton;
import com.selririx.themescape.client.api.VisibilityState;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("ToolButton")
@ExportPackage("")
public class ToolButtonImpl implements ToolButton {

    private final ButtonBase button;

    /**
     * Package-private and not exported, so only code in this package can wrap a button.
     */
    @NoExport
    ToolButtonImpl(ButtonBase button) {
        this.button = button;
    }

    public VisibilityState getVisibility() {
        // A new wrapper is made each call, but all wrappers act on the same button.
        return new VisibilityStateImpl(button);
    }

    public EnabledState getEnabled() {
        return new EnabledStateImpl(button);
    }

    public void setTitle(String title) {
        button.setTitle(title);
    }

    /**
     * Each call adds another click handler without removing earlier ones, so every callback set so
     * far runs on each click.
     */
    public void setClickHandler(final StateCallback callback) {
        button.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                callback.onStateChanged();

            }
        });
    }
}
