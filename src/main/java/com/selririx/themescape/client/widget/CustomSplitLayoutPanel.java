/*
 * Split layout panel that reports its own resizes as ResizeEvents and lets callers read or set a
 * pane's size directly through its dock layout data.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.HasResizeHandlers;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;

public class CustomSplitLayoutPanel extends SplitLayoutPanel implements HasResizeHandlers {

    /**
     * UiBinder builds dock panel subclasses with their unit; a split panel is always in pixels.
     */
    public CustomSplitLayoutPanel(Style.Unit unit) {
    }

    public void setSplitPosition(final Widget widgetBeforeTheSplitter, final double size) {
        // The widget must be a child of this panel so that its layout data is a
        // DockLayoutPanel.LayoutData. The previous size is kept in oldSize, and nothing here runs
        // the layout again.
        DockLayoutPanel.LayoutData layout = (DockLayoutPanel.LayoutData)widgetBeforeTheSplitter.getLayoutData();
        layout.oldSize = layout.size;
        layout.size = size;
    }

    public double getSplitPosition(final Widget widgetBeforeTheSplitter) {
        DockLayoutPanel.LayoutData layout = (DockLayoutPanel.LayoutData)widgetBeforeTheSplitter.getLayoutData();
        return layout.size;
    }

    public void onResize() {
        super.onResize();
        // Fired after super.onResize so handlers see the children already resized, together with
        // this panel's current offset width and height.
        ResizeEvent.fire(this, getOffsetWidth(), getOffsetHeight());
    }

    public HandlerRegistration addResizeHandler(ResizeHandler handler) {
        return addHandler(handler,
                ResizeEvent.getType());
    }
}
