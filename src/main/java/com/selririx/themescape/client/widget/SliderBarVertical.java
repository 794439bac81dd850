package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RequiresResize;

/**
 * A vertical slider control
 */
public class SliderBarVertical extends Composite implements RequiresResize,
    HasValue<Double>, HasValueChangeHandlers<Double> {

	/**
	 * Matched against the lowercased user agent, so it must stay lowercase.
	 */
	public static final String IE6="msie 6.0";
	
	public static native String getUserAgent() /*-{
	  return navigator.userAgent.toLowerCase();
  	}-*/;     

	public static final int DEFAULTPAGESIZE = 25;

	private static final int SPACEBAR = 32;
	
	/**
   * The currently displayed slider value. This value is confined to the
   * range defined by [minValue, maxValue].
   */
  private double curValue;

  /**
   * This widget's enabled state.
   */
  private boolean enabled = true;

  /**
   * If true, enables the use of keyboard events
   */
  private boolean keyboardEnabled = true;
  
  /**
   * The total resources.
   */
  private final SliderBarVerticalResources res;

  /**
   * The widget's knob.
   */
  private final Image knobImage;

  private final int numTicks = 0;

  private final int numLabels = 0;

  /**
   * The maximum value of this slider bar.
   */
  private double maxValue;

  /**
   * The minimum value of this slider bar.
   */
  private double minValue;

  /**
   * The value changed as we shift numSteps up/down (default 25)
   */
  private int pageSize;

  /**
   * Whether or not it is currently sliding via mouse
   */
  private boolean slidingMouse = false;
  
  public SliderBarVertical() {
  	// Range 1 to 1000, starting at 1, paging by 25.
  	this(1.0,1000.0,1.0, DEFAULTPAGESIZE);
  }
  
  /**
   * Creates a slider bar using the default SliderBarVerticalResources object.
   * 
   * @param minimum Minimum slider range
   * @param maximum Maximum slider range
   * @param initialValue Initial slider value
   */
  public SliderBarVertical(final double minimum, final double maximum, final double initialValue,
			final int initialPageSize) {
    this(minimum, maximum, SliderBarVerticalResources.INSTANCE, initialValue, initialPageSize);
  }

  /**
   * Creates a slider bar using a custom SliderBarVerticalResources object.
   * 
   * @param minimum Minimum slider range
   * @param maximum Maximum slider range
   * @param resources Custom style resources object
   * @param initialValue Initial slider value
   */
  public SliderBarVertical(final double minimum, final double maximum,
			final SliderBarVerticalResources resources, final double initialValue, final int initialPageSize) {
    this.res = resources;
    this.res.sliderBarCss().ensureInjected();

    minValue = minimum;
    maxValue = maximum;
    pageSize = initialPageSize;
    // The initial value is stored unclamped. Only the next setCurrentValue clamps it.
    curValue = initialValue;
    FocusPanel panel = new FocusPanel();

    panel.setStyleName(res.sliderBarCss().sliderBarVerticalShell());

    knobImage = new Image(res.slider());
    knobImage.setStyleName(res.sliderBarCss().sliderBarVerticalKnob());
    panel.add(knobImage);

    // We need to sink the mouse events.
    panel.sinkEvents(Event.FOCUSEVENTS | Event.KEYEVENTS | Event.MOUSEEVENTS
        | Event.ONMOUSEWHEEL);

    initWidget(panel);

  }

  @Override
  protected void onAttach() {
    super.onAttach();

    // Deferred so the heights drawKnob reads reflect the attached layout.
    Scheduler.get().scheduleDeferred(new Command() {
      @Override
      public void execute() {
        drawKnob();
      }
    });
  }

  public final HandlerRegistration addValueChangeHandler(
      final ValueChangeHandler<Double> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  public void doKeyAction(final int keyCode) {
    switch (keyCode) {
      case SPACEBAR:
        // Reset to the middle of the slide bar.
        setCurrentValue(minValue + getTotalRange() / 2.0);
        break;
      case KeyCodes.KEY_PAGEUP:
        // Move up by 1 full page
        shiftUp(pageSize);
        break;
      case KeyCodes.KEY_PAGEDOWN:
        // Move down by 1 full page
        shiftDown(pageSize);
        break;
      case KeyCodes.KEY_END:
        // Move to the bottom of the slide bar.
        setCurrentValue(maxValue);
        break;
      case KeyCodes.KEY_HOME:
        // Move to the top of the slide bar.
        setCurrentValue(minValue);
        break;
      case KeyCodes.KEY_UP:
        // Decrease the value by one step.
        shiftUp(1);
        break;
      case KeyCodes.KEY_DOWN:
        // Increase the value by one step.
        shiftDown(1);
        break;
    }
  }

  /**
   * Redraw the knob at the position matching the current value.
   */
  private void drawKnob() {
    if (!isAttached()) {
      return;
    }

    Element knobElement = knobImage.getElement();

    // Position the dragger. We need to do all the caluculations using the
    // pixels. We cannot use top values in percentage as that would move the
    // knob outside the shell.
    int lineHeight = getOffsetHeight();
    int knobHeight = knobElement.getOffsetHeight();
    
    // The knob's bottom edge sits at the value's fraction of the height. Height 200, knob 20 and
    // fraction 0.5 give top 80. Values near the top pin it at 0.
    int knobTopOffset = Math.max(0,
        (int)(getKnobPercent() * lineHeight) - knobHeight);

    DOM.setStyleAttribute(knobElement, "top", knobTopOffset + "px");
  }

  /**
   * @return the slider's current value
   */
  public final double getCurrentValue() {
    return curValue;
  }

  /**
   * @return a value between 0 and 1 representing the fraction that the knob is
   *         across the widget.
   */
  protected final double getKnobPercent() {
    // No range? Then the knob must be at the top.
    if (maxValue <= minValue) {
      return 0.0;
    }

    double percent = (curValue - minValue) / (maxValue - minValue);
    // Clamped because curValue can lie outside the range, for example an unclamped initial value.
    return Math.max(0.0, Math.min(1.0, percent));
  }

  private int getKnobPosition() {
    return knobImage.getAbsoluteTop();
  }

  public final double getMaxValue() {
    return maxValue;
  }

  public final double getMinValue() {
    return minValue;
  }

  public final int getNumLabels() {
    return numLabels;
  }

  public final int getNumTicks() {
    return numTicks;
  }

  public final int getPageSize() {
    return pageSize;
  }

  /**
   * Computes the total range of this slider bar.
   */
  public final double getTotalRange() {
    // In case they messed up the min/max above, we return 0...
    if (minValue > maxValue) {
      return 0.0;
    }

    return maxValue - minValue;
  }

  public final Double getValue() {
    return Double.valueOf(curValue);
  }

  /**
   * @return true if enabled, false if disabled
   */
  public final boolean isEnabled() {
    return enabled;
  }

  public boolean isKeyboardEnabled() {
    return keyboardEnabled;
  }

  public void setKeyboardEnabled(final boolean keyboardEnabled) {
    this.keyboardEnabled = keyboardEnabled;
  }

  /**
   * Event listener.
   */
  @Override
	public final void onBrowserEvent(final Event event) {
    super.onBrowserEvent(event);
    // A disabled slider ignores every event after the superclass sees it.
    if (enabled) {
      switch (DOM.eventGetType(event)) {
        case Event.ONMOUSEDOWN:
        	GWT.log("onmousedown");
          if (sliderClicked(event)) {
            slidingMouse = true;
            // Capture keeps mousemove and mouseup arriving once the pointer leaves the widget. It
            // is released on every mouseup, slide or not.
            DOM.setCapture(getElement());
            DOM.eventPreventDefault(event);
            slideKnob(event, true);
          } else {
            // A click away from the knob pages by pageSize toward the click.
            pageKnob(event);
          }
          break;
        case Event.ONMOUSEUP:
        	GWT.log("onmouseup");
          DOM.releaseCapture(getElement());
          if (slidingMouse) {
            slidingMouse = false;
          }
          break;
        case Event.ONMOUSEMOVE:
        	GWT.log("onmousemove");
          if (slidingMouse) {
            slideKnob(event, true);
          }
          break;
        case Event.ONKEYDOWN:
          if (keyboardEnabled) {
            onKeyDownEvent(event);
          }
          break;
        case Event.ONBLUR:
          GWT.log("blur");
          if (slidingMouse) {
            slidingMouse = false;
            slideKnob(event, true);
          }
          break;
        case Event.ONMOUSEWHEEL:
        	GWT.log("onmousewheel");
          onWheelEvent(event);
          break;
      }
    }
  }

  public void onKeyDownEvent(final Event event) {
    GWT.log("onkeydown");
    // Only the default action of keys that doKeyAction handles is cancelled.
    switch (DOM.eventGetKeyCode(event)) {
      case SPACEBAR: case KeyCodes.KEY_PAGEUP: case KeyCodes.KEY_PAGEDOWN: case KeyCodes.KEY_END:
      case KeyCodes.KEY_HOME: case KeyCodes.KEY_UP: case KeyCodes.KEY_DOWN:
        DOM.eventPreventDefault(event);
    }
    if (slidingMouse) {
      // stop sliding
      slidingMouse = false;
    }
    // Process the event
    doKeyAction(DOM.eventGetKeyCode(event));
  }

  public void onResize() {
    if (isAttached()) {
      drawKnob();
    }
  }

  public final void onWheelEvent(final Event event) {
    event.preventDefault();
    // Wheel velocity is used directly as value steps. Positive, downward, increases the value.
    int deltaY = event.getMouseWheelVelocityY();

    if (deltaY > 0) {
      // shift down
      shiftDown(deltaY);
    } else {
      // wheel up
      shiftUp(Math.abs(deltaY));
    }
  }

  private void pageKnob(final Event event) {
		int y=DOM.eventGetClientY(event);
    if (y > 0) {
      // Compared against the knob's top edge. A click above it lowers the value.
      if (y + Window.getScrollTop() < getKnobPosition()) {
        shiftUp(pageSize);
      } else {
        shiftDown(pageSize);
      }
    }
  }

  private void resetCurrentValue(final boolean fireEvent) {
    // Reset the curvalue - in case the min or max value has changed
    setCurrentValue(getCurrentValue(), fireEvent);
  }

  /**
   * Sets the current slider value.
   * 
   * @param newValue The new value. This value will be clamped to the range of
   *          constructed range of this slider.
   */
  public final void setCurrentValue(final double newValue) {
    setCurrentValue(newValue, true);
  }

  /**
   * Sets the current slider value.
   * 
   * @param newValue The new value. This value will be clamped to the range of
   *          this slider.
   * @param fireEvent - true to also fire the value change event
   */
  public final void setCurrentValue(final double newValue,
      final boolean fireEvent) {
    // Range 1 to 1000 turns 1200 into 1000. If min exceeds max, the result is always minValue.
    curValue = Math.max(minValue, Math.min(maxValue, newValue));
    drawKnob();

    if (fireEvent) {
      // Fires even when the clamped value is unchanged.
      ValueChangeEvent.fire(this, curValue);
    }
  }

  /**
   * Sets the widget's enabled state.
   */
  public final void setEnabled(final boolean enabled) {
    this.enabled = enabled;
    if (enabled) {
      knobImage.setResource(res.slider());
    } else {
      knobImage.setResource(res.sliderDisabled());
    }
  }

  /**
   * Sets the max value of this slider widget.
   * 
   * @param newMaxValue the new max value
   */
  public final void setMaxValue(final double newMaxValue) {
    maxValue = newMaxValue;
    // Changing a bound reclamps the current value and can fire a change event.
    resetCurrentValue(true);
  }

  /**
   * Sets the max value of this slider widget.
   * 
   * @param newMaxValue the new max value
   * @param fireEvent - true to also fire the value change event
   */
  public final void setMaxValue(final double newMaxValue,
      final boolean fireEvent) {
    maxValue = newMaxValue;
    resetCurrentValue(fireEvent);
  }

  /**
   * Sets the min value of this slider widget.
   * 
   * @param newMinValue the new min value
   */
  public final void setMinValue(final double newMinValue) {
    minValue = newMinValue;
    resetCurrentValue(true);
  }

  public final void setPageSize(final int newPageSize) {
    pageSize = newPageSize;
  }

  public final void setValue(final Double value) {
    // Never fires an event. A null value throws NullPointerException on unboxing.
    setCurrentValue(value.doubleValue(), false);
  }

  public final void setValue(final Double value, final boolean fireEvents) {
    setCurrentValue(value.doubleValue(), fireEvents);
  }

  public final void shiftDown(final int numSteps) {
    setCurrentValue(getCurrentValue() + numSteps);
  }

  public final void shiftUp(final int numSteps) {
    setCurrentValue(getCurrentValue() - numSteps);
  }

  private void slideKnob(final Event event, final boolean fireEvent) {
    // Get the current mouse position.
		int y=DOM.eventGetClientY(event);
    if (y > 0) {
      // Translate the current mouse position into coordinates local to this
      // widget.
      
      int lineTop=getAbsoluteTop();
      // Fraction of the height measured from the top. Top 100, height 200 and y 150 give 0.25,
      // which is 250.75 on 1 to 1000. Dragging past either end pins the value at that bound.
      double percent = (double)(y + Window.getScrollTop() - lineTop) / getOffsetHeight() * 1.0;
      setCurrentValue((getTotalRange() * percent) + minValue, fireEvent);
    }
  }

  private boolean sliderClicked(final Event event) {

    boolean sliderClicked = false;
    if (SliderBarVertical.getUserAgent().contains(IE6)) {
      // For IE6 on Windows, if we set capture on the slider bar, child element
      // still get the mouse events. So, we detect if the slider dragger is
      // being clicked by checking if the user clicked on the dragger's image
      // element.
      if (DOM.eventGetTarget(event).equals(knobImage.getElement().getFirstChild())) {
        sliderClicked = true;
      }

    } else {
      if (DOM.eventGetTarget(event).equals(knobImage.getElement())) {
        sliderClicked = true;
      }
    }

    return sliderClicked;
  }

}
