package com.selririx.themescape.client.graphics;

import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.FocusPanel;

/**
 * A glass widget that we can place over the viewport for handling clicks.
 *
 */
public class GlassWidget extends FocusPanel {
  public GlassWidget() {
    Element elem = getElement();
    elem.getStyle().setBackgroundColor("white");
    // Fully transparent but still on top, so it receives clicks meant for the viewport.
    elem.getStyle().setOpacity(0);
    
    // Set opacity to 0 in ie
    DOM.setStyleAttribute(elem, "filter", "alpha(opacity=0)");
    
    // Keeps drags over the glass from selecting text in IE.
    elem.setAttribute("unselectable", "on");
  }
  
  /**
   * Registers the handler on the panel's own DOM element.
   */
  public HandlerRegistration addDoubleClickHandler(DoubleClickHandler handler) {
    return addDomHandler(handler, DoubleClickEvent.getType());
  }  
}
