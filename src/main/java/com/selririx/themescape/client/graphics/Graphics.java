package com.selririx.themescape.client.graphics;

import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

/**
 * A generic interface that we use to provide an abstraction for the graphics
 * technology.
 *
 */
public interface Graphics {
  /**
   * The widget that hosts the rendering.
   */
  public Widget asWidget();
  
  /**
   * Add a shape definition to the render list.
   * @param shape Shape to render.
   */
  public void add(Shape shape);
  
  /**
   * Update the actual rendering.
   */
  public void update();
  
  /**
   * The colour is a packed RGBA integer.
   */
  public void setBackgroundColor(Integer rgba);
  
  /**
   * Viewport has been resized.
   */
  public void onResize();
  
  /**
   * True when shapes are drawn as vector elements rather than pixels.
   */
  public boolean isVectorBased();
  
  /**
   * The coordinate space that shape coordinates are given in.
   */
  public void setCoordSpace(CoordBox space);
  public CoordBox getCoordSpace();
  
  /**
   * The viewport bounds that the view is drawn into.
   */
  public void setViewport(CoordBox bounds);
  public CoordBox getViewport();
  
  /**
   * Pan the view.
   * @param mouseStartX X coordinate.
   * @param mouseStartY Y coordinate.
   */
  public void pan(int mouseStartX, int mouseStartY);

  /**
   * Zoom to the specified coordinate/
   * @param clickPixPoint X,Y coordinates to center.
   * @param zoomFactor Amount to zoom by: > 1 zooms in. < 1 zooms out
   */
  public void zoom(CoordPoint clickPixPoint, double zoomFactor);
  
  /**
   * Return a URL to an image representing the specified size, viewport, etc/
   */
  public String toImageURL(CoordBox coordBounds, int width, int height,
    String format);
  /**
   * Convert map lon lats to pixels.
   * 
   * @param coordinate X,Y coordinate representation to check.
   * @return Converted coordinate.
   */
  public CoordPoint toView(CoordPoint coordinate);
  
  /**
   * Convert pixels to map coordinates.
   * 
   * @param coordinate Pixel space coordinate to convert to map space.
   * @return Converted map coordinate.
   */
  public CoordPoint toCoord(CoordPoint coordinate);

};
