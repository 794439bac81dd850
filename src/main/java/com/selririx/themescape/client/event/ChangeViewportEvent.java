/*
 * Carries a viewport window, a visible area and a disclosure range, plus history and animation
 * flags, to ChangeViewportHandler instances registered under TYPE. The constructors set every
 * field, and the flags have no setters.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DisclosureRange;

public class ChangeViewportEvent extends GwtEvent<ChangeViewportHandler> {
    /**
     * A shared static key through which the event bus matches fired events to their registered
     * handlers.
     */
    public static Type<ChangeViewportHandler> TYPE = new Type<ChangeViewportHandler>();
    
    private final CoordBox viewportWindow;
    private final CoordBox visibleArea;
    private final DisclosureRange disclosureRange;
    private boolean historyOriginated = false;
    private boolean animate = false;
    
    public ChangeViewportEvent(CoordBox viewportWindow, CoordBox visibleArea, DisclosureRange disclosureRange) {
        // Defaults to an event that did not come from history and is animated.
        this(viewportWindow, visibleArea, disclosureRange, false, true);
    }
    
    public ChangeViewportEvent(CoordBox viewportWindow, CoordBox visibleArea, 
        DisclosureRange disclosureRange, boolean historyOriginated, boolean animate) {
        this.viewportWindow = viewportWindow;
        this.visibleArea = visibleArea;
        this.disclosureRange = disclosureRange;
        this.historyOriginated = historyOriginated;
        this.animate = animate;
    }
    
    @Override
    public Type<ChangeViewportHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(ChangeViewportHandler handler) {
        handler.onChangeViewport(this);        
    }
    
    public CoordBox getViewportWindow() {
        return viewportWindow;
    }
    
    public CoordBox getVisibleArea() {
        return visibleArea;
    }
    
    public DisclosureRange getDisclosureRange() {
        return disclosureRange;
    }
    
    public boolean isHistoryOriginated() {
        return historyOriginated;
    }
    
    public boolean isAnimate() {
        return animate;
    }
}
