/*
 * Contract between the viewport presenter and its view. The view exposes its drawing surface,
 * toolbar buttons, viewport box, tooltip, capture and processing controls as small GWT interfaces,
 * and it is itself a source of mouse, click, double-click and key events. In ViewportView these
 * events all come from the glass overlay. Reads and writes of the visible coordinate box go
 * through getViewport.
 */
package com.selririx.themescape.client.mvp.viewport;

import com.google.gwt.event.dom.client.HasAllMouseHandlers;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasDoubleClickHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.logical.shared.HasResizeHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.graphics.Graphics;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

public interface ViewportDisplay extends BaseDisplay, HasAllMouseHandlers, HasDoubleClickHandlers, HasKeyUpHandlers, HasKeyDownHandlers, HasClickHandlers {

	/**
	 * ViewportView passes these values, in declared order, to an adapter together with its four
	 * mode toggle buttons.
	 */
	public enum MouseMode{
		NAVIGATION,
		SIMPLE_SELECTION,
		FREE_SELECTION,
		LABEL_EDIT
    }
	
	Graphics getGraphics();
	HasClickHandlers getZoomInButton();
	HasClickHandlers getZoomOutButton();
	HasClickHandlers getZoomResetButton();
	HasEnabled getZoomResetEnabled();
	HasEnabled getZoomInEnabled();
	HasEnabled getZoomOutEnabled();
	HasValue<String> getDebugLabel();
	HasVisibility getDebugLabelVisibility();
	HasValue<MouseMode> getMouseMode();
	HasResizeHandlers getResize();
	/**
	 * Replaces any tooltip already shown; the handler may be null, and then no show or hide
	 * callbacks fire.
	 */
	void showTooltip(CoordPoint target, Widget w, PopupHandler handler);
	void hideTooltip(boolean animate);
	void focus();
	HasWidgets getRootPanel();
	HasWidgets getViewportPanel();
	/**
	 * Box in graphics coordinates. For raster graphics the view scales it by its buffer ratio on
	 * write and undoes that scale on read.
	 */
	HasValue<CoordBox> getViewport();
	HasWidgets getInvisbleContainer();
	HasValue<String> getCursorStyle();
	void setCapture();
	void releaseCapture();
	int getViewWidth();
	int getViewHeight();
	void updateSize();
	HasText getMapTitle();
	HasVisibility getZoomVisibility();
	HasVisibility getMouseModeVisibility();
	HasEnabled getLabelEditEnabled();
	HasVisibility getTitleVisibility();
	HasClickHandlers getUndo();
	HasEnabled getUndoEnabled();
	HasText getUndoTooltip();
	HasClickHandlers getRedo();
	HasEnabled getRedoEnabled();
	HasText getRedoTooltip();
}
