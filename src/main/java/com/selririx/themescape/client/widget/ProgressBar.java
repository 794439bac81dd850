/*
 * Draws a framed strip 12 pixels high whose inner panel's width shows where progress sits between
 * the minimum and the maximum. Each setter stores its value and then calls redraw, and so does the
 * constructor, so the bar matches the current fields after any change.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * A horizontal bar filled in proportion to its progress between min and max.
 */
public class ProgressBar extends Composite {

  private final SimplePanel bar = new SimplePanel();
  private double minProgress = 0;
  private double maxProgress = 100;
  private double progress = 0;

  public ProgressBar() {
    FlowPanel shell = new FlowPanel();
    shell.getElement().getStyle().setProperty("border", "1px solid #999");
    shell.getElement().getStyle().setHeight(12, Unit.PX);
    bar.getElement().getStyle().setHeight(100, Unit.PCT);
    bar.getElement().getStyle().setBackgroundColor("#6a8fc8");
    shell.add(bar);
    initWidget(shell);
    redraw();
  }

  public double getMaxProgress() {
    return maxProgress;
  }

  public void setMaxProgress(double maxProgress) {
    this.maxProgress = maxProgress;
    redraw();
  }

  public void setMinProgress(double minProgress) {
    this.minProgress = minProgress;
    redraw();
  }

  public double getProgress() {
    return progress;
  }

  public void setProgress(double progress) {
    this.progress = progress;
    redraw();
  }

  private void redraw() {
    double range = maxProgress - minProgress;
    // Progress below min gives 0 and progress above max gives 1, and an empty or inverted range
    // shows an empty bar. Example: min 0, max 200 and progress 50 give 0.25, a width of 25%.
    double percent = range <= 0 ? 0 : Math.max(0, Math.min(1, (progress - minProgress) / range));
    bar.getElement().getStyle().setWidth(percent * 100, Unit.PCT);
  }
}
