/*
 * Draws shapes on an HTML canvas 2D context, using the viewport, coordinate space and root widget
 * state inherited from AbstractGraphics. Most render methods mark the shape attached, build one
 * path per shape in coordinate-space units and then stroke and fill it, scaling stroke widths by
 * viewport units per canvas pixel. Non-scalable lines, images and text are converted to canvas
 * pixels with toContextView. Images, text and smoothed polygons keep per-shape state in the
 * shape's data slot, and coordWithinBounds reads the cached image and text bounds back for
 * hit-testing. Text labels are pushed back inside the coordinate space and skipped when they
 * overlap a label already placed in the quadtree for their z-index.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.LineShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;
import com.selririx.themescape.shared.CoordPoint;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

abstract class AbstractCanvasGraphics extends AbstractGraphics {
 
  /**
   * Per-image state kept in the shape's data slot; element stays null until the image has loaded,
   * and bounds holds the last drawn rectangle that coordWithinBounds tests against.
   */
  static class ImageStateData {
    Bounds bounds;
    ImageElement element;
  }
  
  private static Logger logger = Logger.getLogger(AbstractCanvasGraphics.class.getName());

  /**
   * The rectangle is read under the context's current transform, so it covers the whole canvas
   * only when no scale or translation is in effect.
   */
  protected void clear(Context2d context) {
    context.clearRect(0, 0, context.getCanvas().getWidth(), context.getCanvas().getHeight());
  }
  
  /**
   * Draws an inverse box around our coordspace. This is used to apply an
   * inverse fill.
   */
  protected void drawInverseBox(Context2d context) {
    // The box spans from minus one space size to twice the space size on each axis, so a 100x50
    // space gives x from -100 to 200 and y from -50 to 100. Under the default nonzero fill rule, a
    // shape outline added to the same path cuts a hole only where it winds opposite to this box.
    context.moveTo(-space.getWidth(), -space.getHeight());
    context.lineTo(-space.getWidth(), 2 * space.getHeight());
    context.lineTo(2 * space.getWidth(), 2 * space.getHeight());
    context.lineTo(2 * space.getWidth(), -space.getHeight());
    context.lineTo(-space.getWidth(), -space.getHeight());
  }

  /**
   * Every non-null ring becomes a subpath of one shared path, so all rings are filled and stroked
   * together; SMOOTH_POLYGONS switches between straight edges and Bezier-rounded corners.
   */
  protected void renderPolygons(PolyShape p, Context2d context, boolean draft) {
    p.setAttached(true);
    // The shape is still marked attached even when it has nothing to draw.
    if (p.getCoords() == null) {
      // No geometry within this shape.
      return;
    }

    context.beginPath();
    if (p.isInverseFill()) {
      drawInverseBox(context);
    }
    for (int[] c : p.getCoords()) {
      if (c != null) {
        if (SMOOTH_POLYGONS) {
          drawBezierPolygon(p, c, SMOOTH_ALPHA, context);
        } else {
          drawPolygon(c, context);
        }
      }
    }
    // closePath only closes the last subpath; drawPolygon already returns each ring to its first
    // point.
    context.closePath();
    if (p.getFillColor() != null) {
      context.setFillStyle(GraphicsUtils.toCssRgba(p.getFillColor()));
    }
    if (p.getStrokeColor() != null) {
      context.setStrokeStyle(GraphicsUtils.toCssRgba(p.getStrokeColor()));
      // pixw and pixh are viewport units per canvas pixel. With a 1000-unit viewport on a
      // 500-pixel canvas, pixw is 2, so a stroke width of 3 becomes 6 units, which the 0.5
      // transform scale turns back into 3 pixels.
      double pixw = viewport.getWidth() / context.getCanvas().getWidth();
      double pixh = viewport.getHeight() / context.getCanvas().getHeight();
      context.setLineWidth(Math.min(pixw, pixh) * p.getStrokeWidth());
    }
    // Fill and stroke each need both a color and their flag; a color alone only sets the style.
    if (p.getFillColor() != null && p.isFilled()) {
      context.fill();
    }
    if (p.getStrokeColor() != null && p.isStroked()) {
      context.stroke();
    }
  }
  
  /**
   * Scalable lines are drawn in coordinate units with the width scaled like polygon strokes;
   * non-scalable lines are converted to canvas pixels by drawPolyline and use the stroke width
   * directly as pixels.
   */
  protected void renderLines(LineShape p, Context2d context, boolean draft) {
    p.setAttached(true);
    if (p.getCoords() == null) {
      // No geometry within this shape.
      return;
    }

    context.beginPath();
    for (int[] c : p.getCoords()) {
      if (c != null) {
        drawPolyline(c, p.isScalable(), context);
      }
    }
    context.setStrokeStyle(GraphicsUtils.toCssRgba(p.getStrokeColor()));
    if (p.isScalable()) {
      double pixw = viewport.getWidth() / context.getCanvas().getWidth();
      double pixh = viewport.getHeight() / context.getCanvas().getHeight();
      context.setLineWidth(Math.min(pixw, pixh) * p.getStrokeWidth());
    } else {
      context.setLineWidth(p.getStrokeWidth());
    }
    context.stroke();
  }

  /**
   * Approximates the circle with eight 45-degree quadratic Bezier segments. Each control point
   * sits on the segment's bisecting angle at r / cos(22.5 degrees), about 1.082 r, where the
   * tangents at the segment's two ends meet; for r = 100 that is about 108.2 units from the
   * centre.
   */
  protected void renderCircle(CircleShape c, Context2d context, boolean draft) {
    c.setAttached(true);
    // A zero radius still marks the shape attached but draws nothing.
    if (c.getRadius() == 0) {
      // This shape will not be visible.
      return;
    }

    double cx[] = new double[8];
    double cy[] = new double[8];
    double px[] = new double[8];
    double py[] = new double[8];
    double theta = Math.PI / 4;
    int r = c.getRadius();
    int x = c.getX();
    int y = c.getY();
    double xrCtrl = r / Math.cos(theta / 2);
    double yrCtrl = r / Math.cos(theta / 2);
    double angle = 0;
    // The angle advances before use, so segment j ends at (j + 1) times 45 degrees and the eighth
    // ends at 360 degrees, back on the starting point (x + r, y).
    for (int j = 0; j < 8; j++) {
      angle += theta;
      double angleMid = angle - (theta / 2);
      cx[j] = Math.cos(angleMid) * xrCtrl;
      cy[j] = Math.sin(angleMid) * yrCtrl;
      px[j] = Math.cos(angle) * r;
      py[j] = Math.sin(angle) * r;
    }

    context.beginPath();
    if (c.isInverseFill()) {
      drawInverseBox(context);
    }
    context.moveTo(x + r, y);
    for (int j = 0; j < 8; j++) {
      context.quadraticCurveTo(x + cx[j], y + cy[j], x + px[j], y + py[j]);
    }
    context.closePath();
    // The stroke is painted before the fill, so the fill covers the inner half of the stroke line.
    if (c.getStrokeColor() != null && c.isStroked()) {
      double pixw = viewport.getWidth() / context.getCanvas().getWidth();
      double pixh = viewport.getHeight() / context.getCanvas().getHeight();
      context.setLineWidth(Math.min(pixw, pixh) * c.getStrokeWidth());
      context.setStrokeStyle(GraphicsUtils.toCssRgba(c.getStrokeColor()));
      context.stroke();
    }
    if (c.getFillColor() != null && c.isFilled()) {
      context.setFillStyle(GraphicsUtils.toCssRgba(c.getFillColor()));
      context.fill();
    }
  }

  /**
   * The particle size is in canvas pixels; xr and yr are half of it in coordinate units, so size
   * 10 with pixw 2 gives xr = 10 units, which is 5 pixels on screen. Styles other than CIRCLE and
   * CROSS draw nothing.
   */
  protected void renderParticles(Particles p, Context2d context, boolean draft) {
    p.setAttached(true);
    if (p.getXY() == null) {
      // No geometry within this shape.
      return;
    }

    double pixw = viewport.getWidth() / context.getCanvas().getWidth();
    double pixh = viewport.getHeight() / context.getCanvas().getHeight();
    double xr = p.getSize() * pixw / 2;
    double yr = p.getSize() * pixh / 2;

    switch (p.getStyle()) {
    case CIRCLE:
      drawCircle(xr, yr, context, p, pixw, pixh);
      break;
    case CROSS:
      drawCross(xr, yr, context, p, pixw, pixh);
      drawCircle(xr, yr, context, p, pixw, pixh); // Draw circle as well
      break;
    }
  }

  /**
   * Draw particle blobs using Bezier curves.
   */
  private void drawCircle(double xr, double yr, Context2d context, Particles p, double pixw, double pixh) {
    // Two cubic curves whose control points lie k to the side reach at most 0.75 k from the centre
    // line, so k = 1.33 xr gives a blob about xr wide, while the height is exactly yr.
    xr *= 1.33;
    context.beginPath();
    int[] xy = p.getXY();
    // Reads count x,y pairs from the flat array, so it must hold at least 2 * count values; every
    // blob is its own subpath and all are stroked and filled in one call.
    for (int i = 0; i < (p.getCount() * 2); i += 2) {
      int x = xy[i];
      int y = xy[i + 1];
      context.moveTo(x, y - yr);
      context.bezierCurveTo(x + xr, y - yr, x + xr, y + yr, x, y + yr);
      context.bezierCurveTo(x - xr, y + yr, x - xr, y - yr, x, y - yr);
    }
    context.closePath();
    if (p.getStrokeColor() != null && p.isStroked()) {
      context.setLineWidth(Math.min(pixw, pixh) * p.getStrokeWidth());
      context.setStrokeStyle(GraphicsUtils.toCssRgba(p.getStrokeColor()));
      context.stroke();
    }
    if (p.getFillColor() != null && p.isFilled()) {
      context.setFillStyle(GraphicsUtils.toCssRgba(p.getFillColor()));
      context.fill();
    }
  }

  /**
   * Draws particle blobs as crosses.
   */
  private void drawCross(double xr, double yr, Context2d context, Particles p, double pixw, double pixh) {
    // Halving the radii makes each diagonal span half the particle size, so a 10-pixel particle
    // gets a 5-pixel cross.
    xr *= 0.5;
    yr *= 0.5;
    context.beginPath();
    int[] xyz = p.getXY();
    for (int i = 0; i < (p.getCount() * 2); i += 2) {
      int x = xyz[i];
      int y = xyz[i + 1];
      context.moveTo(x - xr, y - yr);
      context.lineTo(x + xr, y + yr);
      context.moveTo(x - xr, y + yr);
      context.lineTo(x + xr, y - yr);
      // Closing here draws the second diagonal back to its start, so each cross stays as two line
      // segments.
      context.closePath();
    }
    if (p.getStrokeColor() != null && p.isStroked()) {
      context.setLineWidth(Math.min(pixw, pixh) * p.getStrokeWidth());
      context.setStrokeStyle(GraphicsUtils.toCssRgba(p.getStrokeColor()));
      context.stroke();
    }
    if (p.getFillColor() != null && p.isFilled()) {
      context.setFillStyle(GraphicsUtils.toCssRgba(p.getFillColor()));
      context.fill();
    }
  }

  /**
   * The first call stores a new ImageStateData and, for URL or resource shapes, starts loading a
   * hidden Image widget. The load handler stores the element and triggers a redraw; until then,
   * and for any other ImageShape that this method never gives an element, it returns without
   * drawing.
   */
  protected void renderImage(final ImageShape shape, Context2d context, boolean draft) {
    shape.setAttached(true);

    ImageStateData data = (ImageStateData) shape.getData();
    if (data == null) {
      data = new ImageStateData();
      shape.setData(data);

      if (shape instanceof ImageResourceShape || shape instanceof UrlImageShape) {
        // Wait for the physical image to load before proceeding.
        final Image image = new Image(shape instanceof UrlImageShape ? ((UrlImageShape) shape).getUrl()
            : ((ImageResourceShape) shape).getResource().getSafeUri().asString());
        // Keep the image hidden in the DOM until it has loaded.
        image.setVisible(false);
        
        // The cast requires the widget's grandparent to implement HasWidgets, otherwise it throws
        // ClassCastException.
        HasWidgets panel = (HasWidgets)asWidget().getParent().getParent();
        panel.add(image);

        image.addLoadHandler(new LoadHandler() {
          @Override
          public void onLoad(LoadEvent event) {
            // The loaded element stays referenced from the shape data after the helper widget
            // leaves the DOM.
            image.removeFromParent();
            image.setVisible(true);
            ((ImageStateData)shape.getData()).element = ImageElement.as(image.getElement());
            logger.info("Image loaded");
            // Flagging DATA and calling onUpdate before scheduleUpdate makes the next pass treat
            // the shape as changed and draw the image.
            shape.getUpdateSet().add(Shape.Update.DATA);
            onUpdate(shape, shape.getUpdateSet());
            scheduleUpdate();
          }
        });
      }
    }

    if (data.element == null) {
      // Image is loading...
      return;
    }

    // Scalable images are stretched to the shape's width and height in coordinate units. Their
    // bounds are computed once and cached, so later position or size changes are not picked up
    // while data.bounds is set.
    if (shape.isScalable()) {
      /*
       * Draw on shapespace coordinates.
       */
      if (shape.getWidth() == 0 || shape.getHeight() == 0) {
        return; // Skip if zero size.
      }

      Bounds bounds = data.bounds;
      if (bounds == null) {
        bounds = new Bounds(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
        bounds.align(shape.getAlignment());
        data.bounds = bounds;
      }

      context.drawImage(data.element, bounds.x, bounds.y, bounds.w, bounds.h);
    } else {
      /*
       * Draw on viewport coordinates.
       */

      // Translate starting coordinate into viewport corrdinates.
      CoordPoint viewPt = toContextView(new CoordPoint(shape.getX(), shape.getY()), context);

      // Create bounds and align as needed.
      Bounds bounds = new Bounds(viewPt.getX(), viewPt.getY(), data.element.getWidth(), data.element.getHeight());
      // Non-scalable bounds are rebuilt on every draw in canvas pixels from the image's natural
      // size, so the image keeps its pixel size at any zoom and hit-testing follows the current
      // view.
      bounds.align(shape.getAlignment());
      data.bounds = bounds;

      // Draw in alignment position.
      context.drawImage(data.element, bounds.x, bounds.y);
    }
  }
  
  /**
   * Handles only non-scalable overlay text. It measures the lines into bounds cached in the shape
   * data, adjusts them with updateBounds and aligns them. It skips the label if it intersects one
   * already in the quadtree for its z-index, and draws the lines top-down otherwise.
   */
  protected void renderText(TextShape text, Context2d context, boolean draft) {
    assert(!text.isScalable() && text.isOverlay()); // Support only this case.
    CoordPoint coord = new CoordPoint(text.getX(), text.getY());
    CoordPoint viewPt = toContextView(coord, context);
    Bounds bounds = (Bounds)text.getData();
    double height = 0.0;
    
    context.setFillStyle(GraphicsUtils.toCssRgba(text.getFillColor()));
    // Builds a CSS font string such as "bold 20px sans-serif"; it must be set before any
    // measureText call so widths match the drawn text.
    context.setFont(text.getWeight() + " " + text.getSize() + "px " + text.getFont());
    // With a TOP baseline, y is the top of each line, so lines stack by adding the font size.
    context.setTextBaseline(Context2d.TextBaseline.TOP);

    if (bounds == null) {
      // Compute bounds and pass it out.
      height = text.getSize() * text.getLines().length;
      double width = 0.0;
      for (String line : text.getLines()) {
        double w = context.measureText(line).getWidth();
        if (w > width) {
          width = w;
        }
      }
      
      bounds = new Bounds(viewPt.getX(), viewPt.getY(), width, height);
      updateBounds(bounds, text, context, viewPt);
      text.setData(bounds);
    } else {
      updateBounds(bounds, text, context, viewPt);
    }

    bounds.align(text.getAlignment());
    switch (text.getAlignment()) {
    case CENTER:
    case CENTER_TOP:
    case CENTER_BOTTOM:
      context.setTextAlign(Context2d.TextAlign.CENTER);
      break;
    case RIGHT_TOP:
    case RIGHT_BOTTOM:
      context.setTextAlign(Context2d.TextAlign.RIGHT);
      break;
    }
    
    if (bounds != null) {
      // In draft mode only labels that were visible after the last full pass are drawn, so draft
      // frames never show new labels.
      if (draft && !QuadtreeFactory.isLastVisible(text.getZIndex(), text)) {
        // Return early when only rendering labels in draft mode.
        return; 
      }
      
      // The quadtree for this z-index is requested with the view size reduced by 50 pixels on each
      // axis.
      Quadtree quadtree = QuadtreeFactory.getQuadTree(text.getZIndex(), getViewWidth() - 50, getViewHeight() - 50);
      List<Bounds> returnObjects = new ArrayList<Bounds>();
      returnObjects.clear();
      quadtree.retrieve(returnObjects, bounds);
      for (Bounds rbounds : returnObjects) {
        // Any overlap with a label placed earlier suppresses this one, so drawing order decides
        // which label survives.
        if (Quadtree.isIntersecting(rbounds, bounds)) {
          return;
        }
      }

      // Update session dictionaries when not in draft mode.
      if (!draft) {
        // Only full passes record the label, so draft frames never block later labels.
        quadtree.insert(bounds);
        QuadtreeFactory.addLastVisible(text.getZIndex(), text);
      }
    }
    
    // Lines start at the aligned bounds' top and step down by the font size; their x comes from
    // the anchor point, not from the bounds.
    double y = bounds.y;
    for (String line : text.getLines()) {
      alignAndPositionLabels(viewPt, context, line, y);
      y += text.getSize();
    }
  }

  
  /**
   * Sets bounds x, y and w in canvas pixels. A label whose left edge falls below coordinate 0 is
   * pinned to the left, one whose right edge passes the space's maxX is pinned right, grid labels
   * such as "B11" and bold 20-pixel labels start at their left edge, and other labels stay centred
   * with a doubled width.
   */
  private void updateBounds(Bounds bounds, TextShape text, Context2d context, CoordPoint viewPt) {
    double y = 0;
    double rightMostX = 0.0;
    double leftMostX = 0.0;
    double width = 0.0;
    boolean isGridLabel = false;
    boolean isBoldLabel = false;
    
    // Only the end of the pattern is anchored, so for a three-character line a match on its last
    // two characters also counts.
    if (text.getLines()[0] != null && (text.getLines()[0].length() == 2 || text.getLines()[0].length() == 3)) {
      // The regex to identify the grid label (i.e. A1, B11).
      RegExp pattern = RegExp.compile("[A-Z][1-9]\\d{0,1}$");
      
      isGridLabel = pattern.test(text.getLines()[0]);
    }

    if (text.getLines()[0] != null && text.getWeight().equals("bold") && text.getSize() == 20) {
      isBoldLabel = true;
    }
    
    double height = text.getSize() * text.getLines().length;
    for (String line : text.getLines()) {
      double w = context.measureText(line).getWidth();
      if (w > width) {
        width = w;
      }
    }
        
    int leftEdge = leftEdge(viewPt.getX(), width, context);
    int rightEdge = rightEdge(viewPt.getX(), width, context);
    
    // y is 0 here, so only the x of each converted point is used. For example, if coordinate 0
    // lands on pixel 20 and the width is 60, the pinned centre becomes 50.
    if (leftEdge < 0) { //shift label
      double alignedX = toContextView(new CoordPoint(0, y), context).getX();
      leftMostX = getUpdatedLabel(alignedX, y, width, false).getX();
    } else if (rightEdge > getCoordSpace().getMaxX()) {
      double alignedX = toContextView(new CoordPoint(getCoordSpace().getMaxX(), y), context).getX();
      rightMostX = getUpdatedLabel(alignedX, y, width, true).getX();
    }

    // Pinned positions at or below zero fail these tests and fall through to the later branches.
    if (rightMostX > 0) {
      bounds.x = rightMostX;
      // Right-pinned labels are lifted 1.5 label heights above the anchor.
      bounds.y = viewPt.getY() - (height * 1.5);
      bounds.w = width;
    } else if (leftMostX > 0) {
      bounds.x = leftMostX;
      bounds.y = viewPt.getY();
      bounds.w = width;
    } else if (isGridLabel || isBoldLabel) {
      // leftEdge is in coordinate units, so converting it back gives roughly the anchor pixel x
      // minus half the width.
      bounds.x = toContextView(new CoordPoint(leftEdge, y), context).getX();
      bounds.y = viewPt.getY();
      bounds.w = width;
      isGridLabel = false;
      isBoldLabel = false;
    } else {
      bounds.x = viewPt.getX();
      bounds.y = viewPt.getY();
      // The doubled width widens the collision box, keeping centred labels further apart.
      bounds.w = width * 2;
      isGridLabel = false;
      isBoldLabel = false;
    }
  }
  
  /**
   * For a right pin it returns x minus the full width. For a left pin it returns x plus half the
   * width, which puts a centred label's left edge on x.
   */
  private CoordPoint getUpdatedLabel(double x, double y, double width, boolean isRightMost) {
    double updatedValue = 0;

    if (isRightMost) {
      updatedValue = x - (width);
    } else {
      updatedValue = x + (width / 2);
    }
    return new CoordPoint(updatedValue, y);
  }
  
  
  /**
   * Chooses alignment line by line. Grid labels are left-aligned at the anchor. Other lines are
   * left-aligned at coordinate 0 when they would cross it, right-aligned at maxX when they would
   * pass it, and centred on the anchor otherwise, so lines of one label can align differently.
   */
  private void alignAndPositionLabels(CoordPoint viewPt, Context2d context, String line, double y) {
    boolean isGridLabel = false;

    if (line != null && (line.length() == 2 || line.length() == 3)) {

      // The regex to identify the grid label (i.e. A1, B11).
      RegExp pattern = RegExp.compile("[A-Z][1-9]\\d{0,1}$");
      
      isGridLabel = pattern.test(line);
    }

    if (!isGridLabel) {
      int leftEdge = leftEdge(viewPt.getX(), context.measureText(line).getWidth(), context);
      int rightEdge = rightEdge(viewPt.getX(), context.measureText(line).getWidth(), context);
      
      if (leftEdge < 0) {
        context.setTextAlign(Context2d.TextAlign.LEFT);
        context.fillText(line, toContextView(new CoordPoint(0, y), context).getX(), y);
      } else if (rightEdge > getCoordSpace().getMaxX()) {
        context.setTextAlign(Context2d.TextAlign.RIGHT);
        context.fillText(line, toContextView(new CoordPoint(getCoordSpace().getMaxX(), y), context).getX(), y);
      } else {
        context.setTextAlign(Context2d.TextAlign.CENTER);
        context.fillText(line, viewPt.getX(), y);
      }
    } else {
      context.setTextAlign(Context2d.TextAlign.LEFT);
      context.fillText(line, viewPt.getX(), y);
      isGridLabel = false;
    }
  }
  
  /**
   * Takes a pixel x and width, moves half the width left and returns the result in coordinate
   * units, rounded. With viewport x 0, 1000 units on 500 pixels, pixel 100 and width 40 give pixel
   * 80, which is 160 units.
   */
  private int leftEdge(double x, double width, Context2d context) {
    CoordPoint coordPoint = new CoordPoint(x - (width / 2), 0);
    CoordPoint pixelCoordinate = toContextCoord(coordPoint, context);

    return pixelCoordinate.getRoundedX();
  }
  
  /**
   * Mirror of leftEdge: it adds half the width before converting to coordinate units.
   */
  private int rightEdge(double x, double width, Context2d context) {
    CoordPoint coordPoint = new CoordPoint(x + (width / 2), 0);
    CoordPoint pixelCoordinate = toContextCoord(coordPoint, context);

    return pixelCoordinate.getRoundedX();
  }
  
  /**
   * Hit-tests against the bounds cached by the last render, so a shape with no cached bounds never
   * matches. Non-scalable bounds are in view pixels, so the point is converted with toView before
   * the test.
   */
  @Override
  public boolean coordWithinBounds(Shape shape, int x, int y) {
    Object data = shape.getData();
    Bounds bounds = data instanceof ImageStateData ? ((ImageStateData) data).bounds : (Bounds) data;
    if (bounds == null) {
      return false;
    }
    
    CoordPoint v = new CoordPoint(x, y);
    if (!shape.isScalable()) {
      // Shift into viewport coordinates.
      v = toView(v);
    }
    return bounds.contains(v.getX(), v.getY());
  }
  
  /**
   * Coordinates are interleaved x,y pairs. Integer.MIN_VALUE in an x slot ends the ring early, so
   * arrays may be longer than the ring. The final lineTo closes each ring explicitly because the
   * caller's single closePath closes only the last subpath.
   */
  private void drawPolygon(int[] c, Context2d context) {
    assert (c.length != 0);
    assert ((c.length & 0x1) == 0);

    context.moveTo(c[0], c[1]);
    for (int i = 2; i < c.length; i += 2) {
      if (c[i] == Integer.MIN_VALUE) {
        break;
      }
      context.lineTo(c[i], c[i + 1]);
    }
    context.lineTo(c[0], c[1]);
  }
  
  /**
   * Scalable vertices go straight into the transformed context. Non-scalable ones are converted to
   * canvas pixels and rounded, reusing one CoordPoint for the input since toContextView returns a
   * new point.
   */
  private void drawPolyline(int[] c, boolean scalable, Context2d context) {
    assert (c.length != 0);
    assert ((c.length & 0x1) == 0);

    if (scalable) {
      context.moveTo(c[0], c[1]);
      for (int i = 2; i < c.length; i += 2) {
        if (c[i] == Integer.MIN_VALUE) {
          break;
        }
        context.lineTo(c[i], c[i + 1]);
      }
    } else {
        CoordPoint coord = new CoordPoint(c[0], c[1]);
        CoordPoint startPt = toContextView(coord, context);
        context.moveTo(startPt.getRoundedX(), startPt.getRoundedY());
        for (int i = 2; i < c.length; i += 2) {
          if (c[i] == Integer.MIN_VALUE) {
            break;
          }
          coord.set(c[i], c[i + 1]);
          CoordPoint nextPt = toContextView(coord, context);
          context.lineTo(nextPt.getRoundedX(), nextPt.getRoundedY());
        }
    }
  }
  
  /**
   * Draws polygons with rounded corners using Bezier curves.
   */
  private void drawBezierPolygon(Shape shape, int[] c, double smoothAlpha, Context2d context) {
    // The cache is keyed by array identity, so a ring array changed in place without a DATA flag
    // keeps its old control points. While DATA stays set, each call starts a fresh map and
    // recomputes.
    Object data = shape.getData();
    // Control points are cached per ring in the shape data and only recomputed when the shape is
    // flagged with a DATA update.
    @SuppressWarnings("unchecked")
    Map<int[], double[]> cache = (data instanceof Map && !shape.getUpdateSet().contains(Shape.Update.DATA))
        ? (Map<int[], double[]>) data : null;
    if (cache == null) {
      cache = new IdentityHashMap<int[], double[]>();
      shape.setData(cache);
    }
    double[] xy = cache.get(c);
    if (xy == null) {
      // Compute bezier control points.
      xy = GraphicsUtils.computeBezierPolygon(c, smoothAlpha);
      cache.put(c, xy);
    }

    // Each group of six values is two control points and an end point. Starting at the last pair,
    // the final segment's end, makes the curves form a closed loop.
    context.moveTo(xy[xy.length - 2], xy[xy.length - 1]);
    for (int i = 0; i < xy.length; i += 6) {
      if (xy[i] == Integer.MIN_VALUE) {
        break;
      }
      context.bezierCurveTo(xy[i + 0], xy[i + 1], xy[i + 2], xy[i + 3], xy[i + 4], xy[i + 5]);
    }
  }

  /**
   * The translate applies to points before the scale, so a point maps to (p - viewport origin) *
   * scale. With viewport x 100, 1000 units wide on a 500-pixel canvas, x 300 lands on pixel 100,
   * the same as toContextView.
   */
  protected void setupTransformation(Context2d context) {
    double sx = context.getCanvas().getWidth() / viewport.getWidth();
    double sy = context.getCanvas().getHeight() / viewport.getHeight();
    context.scale(sx, sy);
    context.translate(-viewport.getX(), -viewport.getY());
  }

  /**
   * Clips to the root widget's grandparent rectangle, measured relative to the canvas's page
   * position in pixels; these values are read under whatever transform is current.
   */
  protected void clipForVisibleArea(Context2d context) {
    int dx = context.getCanvas().getAbsoluteLeft();
    int dy = context.getCanvas().getAbsoluteTop();

    int visLeft = root.getParent().getParent().getElement().getAbsoluteLeft() - dx;
    int visTop = root.getParent().getParent().getElement().getAbsoluteTop() - dy;
    int visRight = root.getParent().getParent().getElement().getAbsoluteRight() - dx;
    int visBottom = root.getParent().getParent().getElement().getAbsoluteBottom() - dy;

    context.beginPath();
    context.moveTo(visLeft, visTop);
    context.lineTo(visLeft, visBottom);
    context.lineTo(visRight, visBottom);
    context.lineTo(visRight, visTop);
    context.lineTo(visLeft, visTop);
    context.closePath();
    context.clip();
  }

  /**
   * The draft area is where the visible container and the root element overlap. It returns false
   * when that overlap is empty or the drag rectangle covers all of it. Otherwise it clips to the
   * draft area minus the drag rectangle and returns true.
   */
  protected boolean clipForDraft(Context2d context, double dragX, double dragY, double dragW, double dragH) {
    int dx = context.getCanvas().getAbsoluteLeft();
    int dy = context.getCanvas().getAbsoluteTop();

    int visLeft = root.getParent().getParent().getElement().getAbsoluteLeft() - dx;
    int visTop = root.getParent().getParent().getElement().getAbsoluteTop() - dy;
    int visRight = root.getParent().getParent().getElement().getAbsoluteRight() - dx;
    int visBottom = root.getParent().getParent().getElement().getAbsoluteBottom() - dy;

    int bkgLeft = root.getElement().getAbsoluteLeft() - dx;
    int bkgTop = root.getElement().getAbsoluteTop() - dy;
    int bkgRight = root.getElement().getAbsoluteRight() - dx;
    int bkgBottom = root.getElement().getAbsoluteBottom() - dy;

    int draftLeft = Math.max(visLeft, bkgLeft);
    int draftTop = Math.max(visTop, bkgTop);
    int draftRight = Math.min(visRight, bkgRight);
    int draftBottom = Math.min(visBottom, bkgBottom);

    // Draft area has no intersection with the visible area.
    if (draftLeft > draftRight) {
      return false;
    }
    if (draftTop > draftBottom) {
      return false;
    }

    double left = Math.max(dragX, draftLeft);
    double top = Math.max(dragY, draftTop);
    double right = Math.min(dragX + dragW, draftRight);
    double bottom = Math.min(dragY + dragH, draftBottom);
    // Clamped drag edges equal to the draft edges mean the drag covers the whole area, for example
    // a drag from -10 to 900 over a draft area from 0 to 800, leaving nothing to redraw.
    if (left == draftLeft && top == draftTop && right == draftRight && bottom == draftBottom) {
      return false;
    }

    // Clip to the draft area, leaving out the dragging area.
    context.beginPath();
    context.moveTo(draftLeft, draftTop);
    context.lineTo(draftLeft, draftBottom);
    context.lineTo(draftRight, draftBottom);
    context.lineTo(draftRight, draftTop);
    context.lineTo(draftLeft, draftTop);

    // The outer rectangle runs downward first and this one runs rightward first, so they wind in
    // opposite directions and the nonzero rule excludes the inner one. The one-pixel inset keeps a
    // band along the drag rectangle's edge inside the clip.
    context.moveTo(dragX + 1, dragY + 1);
    context.lineTo(dragX + dragW - 1, dragY + 1);
    context.lineTo(dragX + dragW - 1, dragY + dragH - 1);
    context.lineTo(dragX + 1, dragY + dragH - 1);
    context.lineTo(dragX + 1, dragY + 1);
    context.closePath();
    context.clip();
    return true;
  }
  
  @Override
  public boolean isVectorBased() {
    return false;
  }

  @Override
  public void onResize() {
    // A resize only schedules a redraw; the next pass reads the new canvas and viewport sizes.
    scheduleUpdate();
  }

  /**
   * Maps coordinate space to canvas pixels: with viewport x 100, 1000 units wide on 500 pixels, x
   * 300 becomes (300 - 100) * 500 / 1000 = 100.
   */
  protected CoordPoint toContextView(CoordPoint coord, Context2d context) {
    return new CoordPoint((coord.getX() - viewport.getX()) * context.getCanvas().getWidth() / viewport.getWidth(),
        (coord.getY() - viewport.getY()) * context.getCanvas().getHeight() / viewport.getHeight());
  }

  /**
   * Inverse of toContextView: pixel 100 becomes 100 * 1000 / 500 + 100 = 300.
   */
  protected CoordPoint toContextCoord(CoordPoint viewPt, Context2d context) {
    return new CoordPoint(viewPt.getX() * viewport.getWidth() / context.getCanvas().getWidth() + viewport.getX(), viewPt.getY()
        * viewport.getHeight() / context.getCanvas().getHeight() + viewport.getY());
  }
}
