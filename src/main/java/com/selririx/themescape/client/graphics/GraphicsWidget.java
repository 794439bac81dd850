/*
 * Wraps whichever Graphics implementation GWT deferred binding supplies in a Composite widget, so
 * callers place one widget and get the chosen renderer. The implementation's own widget becomes
 * this composite's widget at construction, and every Graphics and resize call is forwarded to it
 * unchanged.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.RequiresResize;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

/**
 * A Graphics widget that delegates to the implementation chosen by deferred binding
 */
public class GraphicsWidget extends Composite implements Graphics, RequiresResize {

  /**
   * Created during field initialisation, which runs before the constructor body, so the
   * implementation already exists when its widget is adopted.
   */
  private final Graphics impl = GWT.create(Graphics.class);

  public GraphicsWidget() {
    // Composite requires initWidget to be called once before use; the implementation's widget
    // becomes the displayed content.
    initWidget(impl.asWidget());
  }

  public void setBackgroundColor(Integer fillColor) {
    impl.setBackgroundColor(fillColor);
  }

  @Override
  public String toString() {
    // Yields the implementation's simple class name: for "a.b.HtmlVmlGraphics" the last dot is
    // found and the text after it is returned; a name without a dot is returned whole.
    int dot = impl.getClass().getName().lastIndexOf('.');    
    if(dot != -1) return impl.getClass().getName().substring(dot+1);
    else return impl.getClass().getName();    
  }

  public void add(Shape shape) {
    impl.add(shape);
  }

  public void onResize() {
    // Passes layout resize notifications through so the implementation can re-lay itself out.
    impl.onResize();
  }

  public void update() {
    impl.update();
  }

  public boolean isVectorBased() {
    return impl.isVectorBased();
  }
  
  @Override
  public void setCoordSpace(CoordBox panel) {
    impl.setCoordSpace(panel);
  }

  @Override
  public CoordBox getCoordSpace() {
    return impl.getCoordSpace();
  }

  @Override
  public void setViewport(CoordBox panel) {
    impl.setViewport(panel);
  }

  @Override
  public CoordBox getViewport() {
    return impl.getViewport();
  }

  @Override
  public CoordPoint toView(CoordPoint point) {
    return impl.toView(point);
  }

  @Override
  public CoordPoint toCoord(CoordPoint point) {
    return impl.toCoord(point);
  }

  @Override
  public void pan(int deltaX, int deltaY) {
    impl.pan(deltaX,deltaY);
  }

  @Override
  public void zoom(CoordPoint center, double delta) {
    impl.zoom(center,delta);
  }

  @Override
  public String toImageURL(CoordBox bbox, int width, int height, String format) {
    return impl.toImageURL(bbox,width,height,format);
  }

}
