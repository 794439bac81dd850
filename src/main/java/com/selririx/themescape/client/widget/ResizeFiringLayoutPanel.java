/*
 * Layout panel that, after laying out its children on each resize, fires a ResizeEvent with its
 * own offset width and height to handlers added through addResizeHandler.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.event.logical.shared.HasResizeHandlers;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.LayoutPanel;

/**
 * Wrapper for the LayoutPanel that has ResizeHandlers and Fires ResizeEvents
 */
public class ResizeFiringLayoutPanel extends LayoutPanel implements HasResizeHandlers {
	
	@Override
	public void onResize() {
		// Runs first so children are resized before listeners see the new size.
		super.onResize();
		ResizeEvent.fire(this, getOffsetWidth(), getOffsetHeight());
	}

	@Override
	public HandlerRegistration addResizeHandler(ResizeHandler handler) {
		return addHandler(handler, ResizeEvent.getType());
	}
	
}
