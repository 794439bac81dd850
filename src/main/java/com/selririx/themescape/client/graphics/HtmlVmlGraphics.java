/*
 * Draws shapes as VML markup in two phases. Each render method builds a markup string in a
 * JSOStack, stores that string as the shape's data and queues the shape. update() then inserts all
 * queued markup in one call, finds each new element by its "shape"+id id, and replaces the string
 * data with the live Element. updateShape later edits attributes on those Elements directly. A
 * shape's data is therefore a String before its first update and an Element afterwards.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

public class HtmlVmlGraphics extends AbstractVmlGraphics {

  private static Logger logger = Logger.getLogger(HtmlVmlGraphics.class.getName());

  /**
   * Namespace processing directive that must come before any VML markup inside htmlElement.
   */
  static final String VMLNS = "<?xml:namespace prefix = v ns = 'urn:schemas-microsoft-com:vml'/>";

  /**
   * Ensures the namespace directive is inserted only once per instance.
   */
  private boolean isVMLNameSpaceAdded = false;

  /**
   * Native insertion: on the first call it prepends the namespace directive ("afterBegin"), then
   * appends the markup ("beforeEnd") so new shapes follow existing children.
   */
  private native void insert(String vml) /*-{
    doc = this.@com.selririx.themescape.client.graphics.AbstractVmlGraphics::htmlElement;

    // If we are using the proprietary 'VML namespace',
    // the 'namespace' processing directive must be inserted.
    var isVMLNameSpaceAdded = this.@com.selririx.themescape.client.graphics.HtmlVmlGraphics::isVMLNameSpaceAdded;
    if (!isVMLNameSpaceAdded) {
      doc.insertAdjacentHTML("afterBegin", @com.selririx.themescape.client.graphics.HtmlVmlGraphics::VMLNS);
      this.@com.selririx.themescape.client.graphics.HtmlVmlGraphics::isVMLNameSpaceAdded = true;
    }

    // insert the string
    doc.insertAdjacentHTML("beforeEnd", vml);
  }-*/;

  /**
   * Shapes rendered since the last update whose data is still a markup string not yet in the DOM.
   */
  private List<Shape> detachedShapes = new ArrayList<Shape>();

  @Override
  public void update() {
    // Drops every per-z-index quadtree; QuadtreeFactory recreates them on the next request.
    QuadtreeFactory.clear();

    // detached shapes aren't in the DOM yet
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    for (Shape shape : detachedShapes) {
      // Before update, render methods have left the markup string in the shape's data.
      String html = (String) shape.getData();
      vmlbuf.push(html);
    }

    // now update the DOM
    if (!vmlbuf.isEmpty()) {
      // All pending markup goes into the DOM in a single insertion; nothing is inserted when no
      // markup was queued.
      insert(vmlbuf.join());
    }

    // now make note of the attached elements
    for (Shape shape : detachedShapes) {
      // This id must match the one render methods write; for particles it is carried only by the
      // first of possibly two nodes.
      String shapeId = "shape" + shape.getId();
      Element elem = DOM.getElementById(shapeId);
      assert elem != null;
      // Replaces the markup string with the live element so updateShape can edit attributes in
      // place.
      shape.setData(elem);
      shape.setAttached(true);
    }
    // Emptied so the next update does not insert these shapes again.
    detachedShapes.clear();

    // The base update runs only after every queued shape has been attached.
    super.update();
  }

  @Override
  protected void renderShape(Shape shape) {
    // Only shapes not yet attached are rendered; dispatch is by concrete type, and an unrecognised
    // type throws.
    assert (!shape.isAttached());
    if (shape instanceof PolyShape) {
      renderPolygons((PolyShape) shape);
    } else if (shape instanceof CircleShape) {
      renderCircle((CircleShape) shape);
    } else if (shape instanceof Particles) {
      renderParticles((Particles) shape);
    } else if (shape instanceof ImageShape) {
      renderImage((ImageShape) shape);
    } else if (shape instanceof TextShape) {
      renderText((TextShape) shape);
    } else {
      throw new RuntimeException("Unknown shape " + shape);
    }
    shapeList.add(shape);
  }

  @Override
  protected void updateShape(Shape shape) {
    assert (shape.isAttached());
    EnumSet<Shape.Update> updates = shape.getUpdateSet();

    // Geometry is rebuilt only when a data or position change is flagged and the shape has data.
    if ((updates.contains(Shape.Update.DATA) || updates.contains(Shape.Update.POSITION)) && shape.getData() != null) {
      if (shape instanceof PolyShape) {
        updatePolygons((PolyShape) shape);
      } else if (shape instanceof CircleShape) {
        updateCircle((CircleShape) shape);
      } else if (shape instanceof Particles) {
        updateParticles((Particles) shape);
      } else if (shape instanceof ImageShape) {
        updateImage((ImageShape) shape);
      } else if (shape instanceof TextShape) {
        updateText((TextShape) shape);
      } else {
        throw new RuntimeException("Unknown shape " + shape);
      }
    }

    if (updates.contains(Shape.Update.VISIBILITY) || updates.contains(Shape.Update.FILLED_STROKED)) {
      // Visibility and fill changes are applied straight to the existing element's style and
      // attributes, without rebuilding markup.
      Element elem = (Element) shape.getData();
      if (elem != null) {
        if (updates.contains(Shape.Update.VISIBILITY)) {
          Style.Visibility visibility = shape.isVisible() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN;
          elem.getStyle().setVisibility(visibility);
          // Particles with both stroke and fill have a second, sibling node.
          if (shape instanceof Particles && ((Particles) shape).getStrokeColor() != null
              && ((Particles) shape).getFillColor() != null) {
            ((Element) elem.getNextSibling()).getStyle().setVisibility(visibility);
          }
        }
        if (updates.contains(Shape.Update.FILLED_STROKED)) {
          // VML boolean attributes take "t" or "f".
          elem.setAttribute("filled", shape.isFilled() ? "t" : "f");
        }
      }
    }

    // Clears the flags so the same changes are not applied again on a later update.
    shape.clearUpdates();
  }

  /**
   * Opens a v:shape sized to the whole coordinate space, with coordsize equal to its pixel size so
   * one unit is one pixel. For an 800x600 space this gives coordsize='800,600' and width 800px,
   * height 600px. A null fill writes filled='f'; a null stroke or a stroke width of 0 writes
   * stroked='f'. The tag is left open so callers can append children before endShape.
   */
  private void startShape(Shape shape, String id, Integer fill, Integer stroke, JSOStack<String> vmlStr) {
    // shape
    vmlStr.push("<v:shape");
    // A null id is passed for the second particle node, so only the first node can be found by id.
    if (id != null) {
      vmlStr.push(" id='" + id + "'");
    }

    // shape coordinate space
    vmlStr.push(" coordorigin='0,0'");
    vmlStr.push(" coordsize='" + space.getRoundedWidth() + "," + space.getRoundedHeight() + "'");

    // shape style
    vmlStr.push(" style='position:absolute;left:0px;top:0px;");
    vmlStr.push(" width:" + space.getRoundedWidth() + "px; height:" + space.getRoundedHeight() + "px;");
    vmlStr.push(" z-index:" + shape.getZIndex() + ";");
    if (!shape.isVisible()) {
      vmlStr.push(" visibility:hidden;");
    }
    vmlStr.push("'");

    // shape fill/stroke
    if (fill != null) {
      vmlStr.push(" fillcolor='" + GraphicsUtils.toCssRgb(fill) + "'");
    } else {
      vmlStr.push(" filled='f'");
    }
    if (stroke == null || shape.getStrokeWidth() == 0) {
      vmlStr.push(" stroked='f'");
    } else {
      vmlStr.push(" strokecolor='" + GraphicsUtils.toCssRgb(stroke) + "'");
      vmlStr.push(" strokeweight='" + shape.getStrokeWidth() + "px'");
    }

    vmlStr.push(">");
  }

  private void endShape(JSOStack<String> vmlStr) {
    vmlStr.push("</v:shape>");
  }

  //
  // Poly shapes
  //
  private void updatePolygons(PolyShape poly) {
    Element elem = (Element) poly.getData();
    assert elem != null;
    String path = renderPolygonPath(poly.getCoords());
    if (poly.isInverseFill()) {
      path = drawInverseBox(path);
    }
    elem.setAttribute("path", path);
  }

  protected void renderPolygons(PolyShape poly) {
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    renderPolygons(poly, vmlbuf);
    detachedShapes.add(poly);
    poly.setData(vmlbuf.join());
  }

  private void renderPolygons(PolyShape poly, JSOStack<String> vmlbuf) {
    // Null coordinates push nothing into the buffer.
    if (poly.getCoords() == null) {
      return;
    }
    Integer fillColor = poly.getFillColor();
    // Alpha defaults to 1 when there is no fill; a v:fill child is written only when the fill is
    // translucent, for example alpha 0.5 gives opacity='0.5'.
    float fillAlpha = fillColor != null ? GraphicsUtils.toAlpha(fillColor) : 1f;
    String shapeId = "shape" + poly.getId();
    startShape(poly, shapeId, poly.getFillColor(), poly.getStrokeColor(), vmlbuf);

    if (fillColor != null && fillAlpha != 1) {
      vmlbuf.push("<v:fill opacity='" + (fillAlpha) + "'/>");
    }

    endShape(vmlbuf);
  }

  //
  // Circle shapes
  //
  private void updateCircle(CircleShape circle) {
    Element elem = (Element) circle.getData();
    assert elem != null;
    // Ellipse path centred at x,y with both radii set to the radius: x=10, y=20, r=5 gives
    // "al10,20,5,5,0,@0xe".
    String path = "al" + circle.getX() + "," + circle.getY() + "," + circle.getRadius() + ","
      + circle.getRadius() + ",0,@0xe";
    if (circle.isInverseFill()) {
      path = drawInverseBox(path);
    }
    elem.setAttribute("path", path);
  }

  protected void renderCircle(CircleShape circle) {
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    renderCircle(circle, vmlbuf);
    detachedShapes.add(circle);
    circle.setData(vmlbuf.join());
  }

  private void renderCircle(CircleShape circle, JSOStack<String> vmlbuf) {
    // A zero radius renders no markup at all.
    if (circle.getRadius() == 0) {
      return;
    }
    String shapeId = "shape" + circle.getId();
    startShape(circle, shapeId, circle.getFillColor(), circle.getStrokeColor(), vmlbuf);

    float fillAlpha = circle.getFillColor() != null ? GraphicsUtils.toAlpha(circle.getFillColor()) : 1f;
    if (circle.getFillColor() != null && fillAlpha != 1) {
      vmlbuf.push("<v:fill opacity='" + fillAlpha + "'/>");
    }

    // VML ellipse shape
    vmlbuf.push("<v:formulas>");
    vmlbuf.push("<v:f eqn='prod 360 65535 1'/>");
    vmlbuf.push("</v:formulas>");

    endShape(vmlbuf);
  }

  //
  // Particles
  //

  private void updateParticles(Particles particles) {
    Element elem = (Element) particles.getData();
    assert elem != null;
    JSOStack<String> pathStr = JSOStack.create();
    int xy[] = particles.getXY();
    for (int i = 0; i < particles.getCount() * 2; i += 2) {
      pathStr.push(" al" + xy[i] + "," + xy[i + 1] + ",@1,@2,0,@0xe");
    }
    String path = pathStr.join();
    elem.setAttribute("path", path);

    // If we have both stroke and fill, there is another node sibling node
    if (particles.getStrokeColor() != null && particles.getFillColor() != null) {
      // The second node is the fill node and must receive the same path.
      Element elem2 = (Element) elem.getNextSibling();
      elem2.setAttribute("path", path);
    }
  }

  protected void renderParticles(Particles particles) {
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    renderParticles(particles, vmlbuf);
    detachedShapes.add(particles);
    particles.setData(vmlbuf.join());
  }

  private void addParticleFormulas(int size, JSOStack<String> vmlStr) {
    vmlStr.push("<v:formulas>");
    vmlStr.push("<v:f eqn='prod 360 65535 1'/>");
    // @1, return the width in pixels for a given relative width value
    vmlStr.push("<v:f eqn='prod width " + Math.max(1, size / 2) + " pixelwidth'/>");
    // @2, return the height in pixels for a given relative height value
    vmlStr.push("<v:f eqn='prod height " + Math.max(1, size / 2) + " pixelheight'/>");
    vmlStr.push("</v:formulas>");
  }

  private void renderParticles(Particles particles, JSOStack<String> vmlbuf) {
    if (particles.getXY() == null) {
      return; // no data
    }

    // Only assign the particle id to the first node, so we can find it in the DOM
    // when it is updated / deleted. If we have both stroke & fill, we will have
    // two sibling 'v:shape' nodes with the same parent
    String shapeId = "shape" + particles.getId();

    // The stroke node is written first and takes the id; shapeId is then nulled so a following
    // fill node has none. With only a fill colour, the fill node gets the id.
    if (particles.getStrokeColor() != null) {
      startShape(particles, shapeId, null, particles.getStrokeColor(), vmlbuf);
      shapeId = null;
      addParticleFormulas(particles.getSize(), vmlbuf);
      endShape(vmlbuf);
    }

    if (particles.getFillColor() != null) {
      startShape(particles, shapeId, particles.getFillColor(), null, vmlbuf);
      addParticleFormulas(particles.getSize(), vmlbuf);
      float fillAlpha = GraphicsUtils.toAlpha(particles.getFillColor());
      if (fillAlpha != 1.) {
        vmlbuf.push("<v:fill opacity='" + fillAlpha + "'/>");
      }
      endShape(vmlbuf);
    }
  }

  //
  // Image shapes
  //

  private void updateImage(ImageShape image) {
    Element elem = (Element) image.getData();
    assert elem != null;
    elem.getStyle().setLeft(image.getX(), Style.Unit.PX);
    elem.getStyle().setTop(image.getY(), Style.Unit.PX);
    elem.getStyle().setWidth(image.getWidth(), Style.Unit.PX);
    elem.getStyle().setHeight(image.getHeight(), Style.Unit.PX);
  }

  protected void renderImage(ImageShape image) {
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    renderImage(image, vmlbuf);
    detachedShapes.add(image);
    image.setData(vmlbuf.join());
  }

  protected void renderImage(ImageShape image, JSOStack<String> vmlbuf) {
    String shapeId = "shape" + image.getId();

    vmlbuf.push("<v:image");
    vmlbuf.push(" coordorigin='0,0'");
    vmlbuf.push(" coordsize='" + space.getRoundedWidth() + "," + space.getRoundedHeight() + "'");
    vmlbuf.push(" id='" + shapeId + "'");
    if (image instanceof UrlImageShape) {
      UrlImageShape urlShape = (UrlImageShape) image;
      String url = urlShape.getUrl();
      // The URL is HTML-escaped because it is placed inside a quoted attribute.
      vmlbuf.push(" src='" + (url == null ? null : SafeHtmlUtils.htmlEscape(url)) + "'");
    } else if (image instanceof ImageResourceShape) {
      // image resources get no src attribute
    }
    vmlbuf.push(" style='position:absolute;");
    vmlbuf.push(" left:" + image.getX() + "px;");
    vmlbuf.push(" top:" + image.getY() + "px;");
    vmlbuf.push(" width:" + image.getWidth() + "px;");
    vmlbuf.push(" height:" + image.getHeight() + "px;");
    vmlbuf.push(" z-index:" + image.getZIndex() + ";");
    if (!image.isVisible()) {
      vmlbuf.push(" visibility:hidden;");
    }
    vmlbuf.push("'/>"); // end style

  }

  @Override
  protected void renderText(TextShape shape) {
    // Text needs htmlElement, which is created on demand using the text's z-index.
    if (htmlElement == null) {
      initHtmlElement(shape.getZIndex());
    }
    JSOStack<String> vmlbuf = JSOStack.getScratchArray();
    renderText(shape, vmlbuf);
    detachedShapes.add(shape);
    shape.setData(vmlbuf.join());
  }

  private void renderText(TextShape shape, JSOStack<String> vmlbuf) {
    String shapeId = "shape" + shape.getId();
    vmlbuf.push("<div");
    vmlbuf.push(" id='" + shapeId + "'");
    vmlbuf.push(" style='position:absolute;");
    vmlbuf.push(" padding: 0px;");
    vmlbuf.push(" margin: 0px;");
    vmlbuf.push(" z-index: " + shape.getZIndex() + ";");
    if (!shape.isVisible()) {
      vmlbuf.push(" visibility:hidden;");
    }
    float fillAlpha = GraphicsUtils.toAlpha(shape.getFillColor());
    if (fillAlpha != 1) {
      // The alpha filter expects a percentage: alpha 0.5 gives opacity=50.0.
      vmlbuf.push(" filter: alpha(opacity=" + 100 * fillAlpha + ");");
    }
    vmlbuf.push("'>");
    vmlbuf.push(toLabelHTML(shape).asString());
    vmlbuf.push("</div>");

  }

}
