/*
 * Graphics implementation that draws nothing: adding shapes, updating, resizing and background
 * colour are ignored, and hit tests always return false. Its widget is an empty AbsolutePanel,
 * created on first request and then reused.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.Shape;

import java.util.logging.Logger;

public class NullGraphics extends AbstractGraphics {

  private static Logger logger = Logger.getLogger(NullGraphics.class.getName());

  @Override
  public Widget asWidget() {
    // Reuses the root panel, so every call after the first returns the same widget.
    if (root != null) {
      return root;
    }

    logger.fine("Creating root element for Graphics implementation " + this.getClass());
    root = new AbsolutePanel();
    return root;
  }

  @Override
  public void add(Shape shape) {
    // ignore
  }

  @Override
  public void update() {
    // nothing to do
  }

  @Override
  public void onResize() {
    // nothing to do
  }

  @Override
  public boolean isVectorBased() {
    return true;
  }

  @Override
  public boolean coordWithinBounds(Shape s, int x, int y) {
    return false;
  }

  @Override
  public void setBackgroundColor(Integer fillColor) {
    // ignore
  }

}
