/*
 * Wraps the jQuery colpick color picker as a GWT widget whose value is a color string. Each
 * constructor attaches the picker to the widget's element, and the picker's change callback calls
 * back into Java to fire a ValueChangeEvent. Reads and writes of the value go straight to the
 * plugin, which is destroyed when the widget unloads. The jQuery and colpick scripts must
 * therefore be on the page before construction.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;

public class CustomColorPalette extends Widget implements HasValue<String> {
    private HandlerManager _handleManager = new HandlerManager(this);

    public CustomColorPalette() {

        Element element = DOM.createDiv();
        setElement(element);
        // The element must be set first, because the picker is attached to whatever getElement
        // returns.
        createJQColorPalette(getElement(), this);
    }

    public CustomColorPalette(Element element) {
        setElement(element);
        createJQColorPalette(getElement(), this);
    }

    /**
     * Starts in hex layout with no submit button, a fixed initial color and the light scheme;
     * every change made in the picker fires a ValueChangeEvent carrying the callback's color
     * argument.
     */
    private static native void createJQColorPalette(Element element, CustomColorPalette colorPalette) /*-{
     $wnd.jQuery(element).colpick({
     layout: 'hex',
     submit: 0,
     color: '#0df487',
     colorScheme:'light',
     onChange: function (comp, color, hex, rgb, el, bySetColor) {
     colorPalette.@com.selririx.themescape.client.widget.CustomColorPalette::fireChange(Ljava/lang/String;)(color);
     }
     });
     }-*/;

    private void fireChange(String eventCode) {
        ValueChangeEvent.fire(this, eventCode);
    }

    public native void show()/*-{
     $wnd.jQuery(this.@com.google.gwt.user.client.ui.Widget::getElement()()).colpickShow();
     }-*/;

    public native void setOption(String option, String value)/*-{
     $wnd.jQuery(this.@com.google.gwt.user.client.ui.Widget::getElement()()).colpickSetOption(option, value);
     }-*/;

    public native void destroy()/*-{
     $wnd.jQuery(this.@com.google.gwt.user.client.ui.Widget::getElement()()).colpickDestroy();
     }-*/;

    @Override
    public native String getValue()/*-{
     return $wnd.jQuery(this.@com.google.gwt.user.client.ui.Widget::getElement()()).colpickGetColorRGB();
     }-*/;

    @Override
    public native void setValue(String color)/*-{
     return $wnd.jQuery(this.@com.google.gwt.user.client.ui.Widget::getElement()()).colpickSetColor(color);
     }-*/;

    @Override
    public void setValue(String value, boolean fireEvents) {
        // The old value is read before the write so that fireIfNotEqual can skip the event when
        // the color did not change.
        String oldVal = getValue();
        setValue(value);
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, oldVal, value);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    protected void onUnload() {
        // Removing the picker here ties its lifetime to the widget's attachment to the page.
        destroy();
    }

}
