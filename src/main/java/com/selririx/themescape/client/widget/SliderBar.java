/*
 * Lets the user drag a knob image along a horizontal track to pick a value in a range. Mouse
 * presses and moves go through onBrowserEvent to slideKnob, which turns the pointer position into
 * a value, clamps it with setCurrentValue and fires a native change event on each move. The
 * mouse-up that ends a drag fires one ValueChangeEvent. redraw needs the attached widget's width
 * to place the knob, so it runs on load and after each value or range change.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.HasChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.selririx.themescape.client.resources.Resources;

/**
 * A horizontal slider, the twin of SliderBarVertical. It fires ChangeEvent while sliding and
 * ValueChangeEvent when a value is set with events. The range is 0 to 10 until set.
 */
public class SliderBar extends Composite implements HasValue<Double>, HasChangeHandlers {

  private static final Resources RES = GWT.create(Resources.class);

  private final Image knobImage = new Image(RES.slider());
  private double minValue = 0;
  private double maxValue = 10;
  private double curValue = 0;
  /**
   * True from a mouse-down on the slider until the next mouse-up; moves outside that span are
   * ignored.
   */
  private boolean slidingMouse = false;

  public SliderBar() {
    FocusPanel panel = new FocusPanel();
    panel.getElement().getStyle().setPosition(Position.RELATIVE);
    panel.getElement().getStyle().setHeight(knobImage.getHeight(), Unit.PX);
    panel.getElement().getStyle().setProperty("borderBottom", "1px solid #999");
    knobImage.getElement().getStyle().setPosition(Position.ABSOLUTE);
    knobImage.getElement().getStyle().setTop(0, Unit.PX);
    panel.add(knobImage);
    panel.sinkEvents(Event.MOUSEEVENTS);
    initWidget(panel);
  }

  @Override
  protected void onLoad() {
    // The track's width is only known once the widget is attached, so the knob is first placed
    // here.
    redraw();
  }

  /**
   * Puts the knob where the value is; needed once the slider is visible and has its width.
   */
  public void redraw() {
    // A detached widget has no layout width, so positioning is skipped until onLoad catches up.
    if (!isAttached()) {
      return;
    }
    double range = maxValue - minValue;
    double percent = range <= 0 ? 0 : Math.max(0, Math.min(1, (curValue - minValue) / range));
    // The knob travels over the track width minus its own width, so at 100% its right edge meets
    // the track's end. Example: a 200 px track, a 20 px knob and value 5 in 0..10 give left 90.
    int left = (int) (percent * (getOffsetWidth() - knobImage.getWidth()));
    knobImage.getElement().getStyle().setLeft(Math.max(0, left), Unit.PX);
  }

  @Override
  public void onBrowserEvent(Event event) {
    super.onBrowserEvent(event);
    switch (DOM.eventGetType(event)) {
      case Event.ONMOUSEDOWN:
        slidingMouse = true;
        // Capturing the mouse keeps move and up events coming here even when the pointer leaves
        // the slider mid-drag.
        DOM.setCapture(getElement());
        // Stops the browser from starting a text selection or an image drag.
        event.preventDefault();
        slideKnob(event);
        break;
      case Event.ONMOUSEMOVE:
        if (slidingMouse) {
          slideKnob(event);
        }
        break;
      case Event.ONMOUSEUP:
        // Capture is released on every mouse-up, but the ValueChangeEvent only follows a drag that
        // began here.
        DOM.releaseCapture(getElement());
        if (slidingMouse) {
          slidingMouse = false;
          ValueChangeEvent.fire(this, curValue);
        }
        break;
    }
  }

  private void slideKnob(Event event) {
    int width = getOffsetWidth() - knobImage.getWidth();
    if (width <= 0) {
      return;
    }
    // Subtracting half the knob width puts the knob's centre under the pointer. Example: a 200 px
    // track, a 20 px knob and the pointer 100 px from the left edge give (100 - 10) / 180 = 0.5.
    double percent = (double) (event.getClientX() - getAbsoluteLeft() - knobImage.getWidth() / 2) / width;
    // The fraction falls outside 0..1 when the pointer is past either end; setCurrentValue clamps
    // the result.
    setCurrentValue(minValue + percent * (maxValue - minValue), false);
    DomEvent.fireNativeEvent(Document.get().createChangeEvent(), this);
  }

  public Double getValue() {
    return curValue;
  }

  public void setValue(Double value) {
    setCurrentValue(value, false);
  }

  public void setValue(Double value, boolean fireEvents) {
    setCurrentValue(value, fireEvents);
  }

  public void setCurrentValue(double value) {
    setCurrentValue(value, false);
  }

  /**
   * The value is clamped to the range.
   */
  private void setCurrentValue(double value, boolean fireEvents) {
    // With an inverted range, where minValue is above maxValue, this always yields minValue.
    curValue = Math.max(minValue, Math.min(maxValue, value));
    redraw();
    if (fireEvents) {
      ValueChangeEvent.fire(this, curValue);
    }
  }

  public void setMinValue(double minValue) {
    this.minValue = minValue;
    // Re-clamping keeps the current value inside the new range and moves the knob, without firing
    // events.
    setCurrentValue(curValue, false);
  }

  public void setMaxValue(double maxValue) {
    this.maxValue = maxValue;
    setCurrentValue(curValue, false);
  }

  public HandlerRegistration addChangeHandler(ChangeHandler handler) {
    return addDomHandler(handler, ChangeEvent.getType());
  }

  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Double> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }
}
