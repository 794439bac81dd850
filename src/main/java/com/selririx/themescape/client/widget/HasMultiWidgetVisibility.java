/*
 * Treats several widgets as one for visibility: showing or hiding applies to each widget, and the
 * group counts as visible when at least one member is.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Widget;

public class HasMultiWidgetVisibility implements HasVisibility{

    private final Widget[] widgets;

    public HasMultiWidgetVisibility(Widget... widget) {
        this.widgets = widget;
    }

    @Override
    public boolean isVisible() {
        for (Widget widget : widgets) {
            if (widget.isVisible())
                return true;
        }
        // Also reached when no widgets were given.
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        for (Widget widget : widgets) {
            widget.setVisible(visible);
        }
    }
}
