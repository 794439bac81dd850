/*
 * Renders model shapes as VML markup under the inherited group element and keeps each shape's DOM
 * node, or list of nodes, in the shape's data slot so later updates can find it. renderShape picks
 * a render method by shape type. Each render method builds an absolutely positioned v:shape,
 * v:image or HTML div, appends it and marks the shape attached; renderShape then calls updateShape
 * at once. updateShape reads the shape's pending update set, rewrites paths or positions and then
 * visibility, fill and stroke, and finally clears the set. Non-scalable images and text need the
 * HTML layer, which is created on first use.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.LineShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.Shape.Update;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

/** 
 * Implementation of AbstractVmlGraphics using DOM VML elements.
 *
 */
public class DomVmlGraphics extends AbstractVmlGraphics {
  /**
   * Used only by updateShape, to log a shape type it cannot update.
   */
  private static Logger logger = Logger.getLogger(DomVmlGraphics.class.getName());  
  /**
   * Shared renderer that turns an image resource into SafeHtml for non-scalable image shapes.
   */
  private static ImageResourceRenderer imageRenderer = new ImageResourceRenderer();
  
 /**
  * Render a shape.
  * 
  * @param shape Model shape to render.
  */
  @Override
  protected void renderShape(Shape shape) {    
    // Without a coordinate space nothing is built and the shape stays unattached; every render
    // method reads the space's width and height.
    if(space != null) {
      // Rendering an attached shape a second time would add a second element for it; this is only
      // checked when assertions are enabled.
      assert(!shape.isAttached());
      
      // LineShape is a PolyShape subtype; this check must stay
      // ahead of the PolyShape one or lines would be drawn as filled polygons.
      if (shape instanceof LineShape) {
        renderLines((LineShape) shape);
      }  else if(shape instanceof PolyShape) {
        renderPolygons((PolyShape)shape);
      } else if (shape instanceof CircleShape) {
        renderCircle((CircleShape) shape);
      } else if (shape instanceof Particles) {
        renderParticles((Particles) shape);
      } else if(shape instanceof ImageShape) {
        renderImage((ImageShape)shape);
      } else if(shape instanceof TextShape) {
        renderText((TextShape)shape);
      } else {
        // An unknown type fails here, while updateShape only logs the same case.
        throw new RuntimeException("Unknown shape " + shape);  
      }
      
      // Render methods that return early (null coords, zero radius, null XY) leave the shape
      // unattached, so no update runs. Otherwise this call writes the first geometry, because only
      // the update methods set the path, and only when the update set holds DATA or POSITION.
      if(shape.isAttached()) {
        updateShape(shape);
      }
    }
  }

  /**
   * Update a shape.
   * @param shape Shape to update.
   */@Override
   public void updateShape(Shape shape) {
     // Callers must render the shape first, because the update methods read the element that
     // rendering stored in the shape's data.
     assert(shape.isAttached());
    
    // Update the geometry of the shape
    EnumSet<Update> updates = shape.getUpdateSet();
    // Geometry dispatch keeps renderShape's type order, for the same reason.
    if(updates.contains(Update.DATA) || updates.contains(Update.POSITION)) {
      if (shape instanceof LineShape) {
        updateLines((LineShape) shape);
      }  else if(shape instanceof PolyShape) {
        updatePolygons((PolyShape) shape);
      } else if (shape instanceof CircleShape) {
        updateCircle((CircleShape) shape);
      } else if (shape instanceof Particles) {
        updateParticles((Particles) shape);
      }  else if(shape instanceof ImageShape) {
        updateImage((ImageShape) shape);
      }  else if(shape instanceof TextShape) {
        updateText((TextShape) shape);
      } else {
        // After logging, visibility and style are still applied and the pending updates are still
        // cleared.
        logger.severe("Unknown shape " + shape);
      }
    }
    
    if(updates.contains(Update.VISIBILITY) || updates.contains(Update.FILLED_STROKED)) {
      // Polygons, lines, circles and images store a single Element, while Particles store a List
      // of Elements, so the two cases are told apart by the data's runtime type.
      if(shape.getData() instanceof Element) {      
        Element elem = (Element)shape.getData();
        
        if(updates.contains(Update.VISIBILITY)) {
          elem.getStyle().setVisibility(shape.isVisible() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
        }
        
        if(updates.contains(Update.FILLED_STROKED)) {
          // Set the filled property if needed
          if(shape.isFilled() && (shape.getFillColor() != null)) {
            elem.setAttribute("filled", "t");
            elem.setAttribute("fillcolor", GraphicsUtils.toCssRgb(shape.getFillColor()));
          } else {
            elem.setAttribute("filled", "f");  
          }
          
          // Set the stroked property
          if((shape.getStrokeColor() != null) && (shape.getStrokeWidth() != 0)) {
            elem.setAttribute("stroked", "t");
            elem.setAttribute("strokecolor", GraphicsUtils.toCssRgb(shape.getStrokeColor()));
            elem.setAttribute("strokeweight", shape.getStrokeWidth() + "px");
          } else {
            elem.setAttribute("stroked", "f");
          }
        }
        
      } else if(shape.getData() instanceof List<?>) {
        @SuppressWarnings("unchecked")
        List<Element>list = (List<Element>)shape.getData();
        if(updates.contains(Update.VISIBILITY)) {
          for(Element elem: list) {
            elem.getStyle().setVisibility(shape.isVisible() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
          }
        }          
      }
    }
    // Clearing last means the flags are not applied again on the next update.
    shape.clearUpdates();
  }
    
  /**
   * Update polygon shape.
   * @param p Shape to update.
   */
  protected void updatePolygons(PolyShape p) {
    // The v:shape element stored by renderPolygons.
    Element elem = (Element) p.getData();
    assert(elem != null);
    
    // The path is rebuilt from the full coordinate array each time rather than patched.
    String path = renderPolygonPath(p.getCoords());    
    if(p.isInverseFill()) {
      // Inverse-filled polygons have their path passed through the inherited drawInverseBox, as
      // circles do in updateCircle.
      path = drawInverseBox(path);
    }
    
    elem.setAttribute("path", path);      
  }
  
  /**
   * Draw a polygon that connects a set of points.
   * @param p Polygon to draw.
   */
  protected void renderPolygons(PolyShape p) {
    // Null coordinates leave no element and no data, so the shape stays unattached and renderShape
    // skips the update.
    if(p.getCoords() == null) {
      return;
    }    
    
    Integer fillColor = p.getFillColor();
    // Alpha defaults to 1.0 with no fill colour, so no v:fill child is added in that case.
    float fillAlpha = (fillColor != null) ? GraphicsUtils.toAlpha(fillColor) : 1.0f;
    
    Element shapeElement = createTag("v:shape");
    p.setData(shapeElement);
    // The id comes from the shape id, e.g. shape id 7 gives "shape7".
    shapeElement.setId("shape" + p.getId());
    shapeElement.setAttribute("coordorigin","0,0");
    // The coordsize uses the rounded space size while the CSS box below uses the raw width and
    // height, so path coordinates are spread across the whole box in coordinate-space units.
    shapeElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + space.getRoundedHeight());
    if(!p.isVisible()) {
      shapeElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
    }
    shapeElement.getStyle().setZIndex(p.getZIndex());
    shapeElement.getStyle().setPosition(Style.Position.ABSOLUTE);
    shapeElement.getStyle().setTop(0.0, Unit.PX);
    shapeElement.getStyle().setLeft(0.0, Unit.PX);
    shapeElement.getStyle().setWidth(space.getWidth(), Unit.PX);
    shapeElement.getStyle().setHeight(space.getHeight(), Unit.PX);
    
    // This ignores the filled flag; updateShape applies it when FILLED_STROKED is pending.
    if(fillColor != null) {
      shapeElement.setAttribute("fillcolor", GraphicsUtils.toCssRgb(fillColor));
    } else {
      shapeElement.setAttribute("filled", "f");
    }
    
    // Optionally add a stroke
    if((p.getStrokeWidth() != 0) && (p.getStrokeColor() != null)) {
      shapeElement.setAttribute("strokecolor", GraphicsUtils.toCssRgb(p.getStrokeColor()));
      shapeElement.setAttribute("strokeweight", p.getStrokeWidth() + "px");
    } else {
      shapeElement.setAttribute("stroked", "f");
    }
    
    // For transparency to be supported, we need a child element.
    if((fillColor != null) && (fillAlpha != 1.0f)) {
      Element fillElement = createTag("v:fill");
      if(fillAlpha != 1.0) {
        fillElement.setAttribute("opacity", fillAlpha + "");
      }
      shapeElement.appendChild(fillElement);      
    }    
          
    // Appended to the shared group element; the attached flag is set only once the element is in
    // place.
    groupElement.appendChild(shapeElement);
    p.setAttached(true);
  }
  
  /**
   * Update line shape .
   * @param p Shape to update.
   */
  protected void updateLines(LineShape p) {
    Element elem = (Element) p.getData();
    assert(elem != null);
        
    String path = renderLinePath(p.getCoords());    
    elem.setAttribute("path", path);      
  }
  
  /**
   * Render line shape .
   * @param p Shape to render.
   */
  protected void renderLines(LineShape p) {
    // Null coordinates build nothing and leave the line unattached.
    if(p.getCoords() == null) {
      return;
    }
        
    Element shapeElement = createTag("v:shape");
    p.setData(shapeElement);
    shapeElement.setId("shape" + p.getId());
    shapeElement.setAttribute("coordorigin","0,0");
    
    shapeElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + space.getRoundedHeight());
    if(!p.isVisible()) {
      shapeElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
    }
    shapeElement.getStyle().setZIndex(p.getZIndex());
    shapeElement.getStyle().setPosition(Style.Position.ABSOLUTE);
    shapeElement.getStyle().setTop(0.0, Unit.PX);
    shapeElement.getStyle().setLeft(0.0, Unit.PX);
    shapeElement.getStyle().setWidth(space.getWidth(), Unit.PX);
    shapeElement.getStyle().setHeight(space.getHeight(), Unit.PX);
    
    // Lines get stroke attributes with no null or zero-width check, and no fill attributes; a
    // stroke colour is expected, as asserted below.
    shapeElement.setAttribute("strokecolor", GraphicsUtils.toCssRgb(p.getStrokeColor()));
    shapeElement.setAttribute("strokeweight", p.getStrokeWidth() + "px");
    
    Integer strokeColor = p.getStrokeColor();
    assert(strokeColor != null);
    float strokeAlpha = GraphicsUtils.toAlpha(strokeColor);
    // Only a translucent stroke gets a v:stroke child that carries the opacity.
    if(strokeAlpha != 1.0f) {
      Element strokeElement = createTag("v:stroke");
      strokeElement.setAttribute("opacity", strokeAlpha + "");
      shapeElement.appendChild(strokeElement);
    }
    
    groupElement.appendChild(shapeElement);
    p.setAttached(true);
  }
  
  /**
   * Update circle shape.
   * @param c Circle to update.
   */
  protected void updateCircle(CircleShape c) {
    Element elem = (Element) c.getData();
    assert(elem != null);
    
    // Builds a single 'al' segment from centre and radius that refers to formula @0 set up in
    // renderCircle; e.g. x=10, y=20, r=5 gives "al10,20,5,5,0,@0xe".
    String path = "al" + c.getX() + "," + c.getY() + "," + c.getRadius() + "," + c.getRadius() + ",0,@0xe";
    if(c.isInverseFill()) {
      path = drawInverseBox(path);
    }
    
    elem.setAttribute("path", path);
  }

  /**
   * Draw circle
   * @param c Circle to draw.
   */  
  protected void renderCircle(CircleShape c) {
    // A zero radius builds nothing and leaves the circle unattached.
    if(c.getRadius() == 0) {
      return;
    }

    Element shapeElement = createTag("v:shape");
    c.setData(shapeElement);
    shapeElement.setId("shape" + c.getId());
    shapeElement.setAttribute("coordorigin","0,0");
    
    shapeElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + space.getRoundedHeight());
    if(!c.isVisible()) {
      shapeElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
    }
    shapeElement.getStyle().setZIndex(c.getZIndex());
    shapeElement.getStyle().setPosition(Style.Position.ABSOLUTE);
    shapeElement.getStyle().setTop(0.0, Unit.PX);
    shapeElement.getStyle().setLeft(0.0, Unit.PX);
    shapeElement.getStyle().setWidth(space.getWidth(), Unit.PX);
    shapeElement.getStyle().setHeight(space.getHeight(), Unit.PX);
    
    // set the fill and stroke colors
    if(c.getFillColor() != null) {
      shapeElement.setAttribute("fillcolor", GraphicsUtils.toCssRgb(c.getFillColor()));
    } else {
      shapeElement.setAttribute("filled", "f");
    }
    
    // Unlike polygons, a circle is stroked whenever it has a stroke colour, whatever its width.
    if(c.getStrokeColor() != null) {
      shapeElement.setAttribute("strokecolor", GraphicsUtils.toCssRgb(c.getStrokeColor()));
      shapeElement.setAttribute("strokeweight", c.getStrokeWidth() + "");
    } else {
      shapeElement.setAttribute("stroked", "f");
    }

    // As for polygons, alpha falls back to 1.0 so that no v:fill child is made without a fill
    // colour.
    float fillAlpha = (c.getFillColor() != null) ? 
        GraphicsUtils.toAlpha(c.getFillColor()) : 1.0f;
    
    // For transparency to be supported, we need a child element.
    if(c.getFillColor() != null) {
      if((fillAlpha != 1.0f)) {
        Element fillElement = DOM.createElement("v:fill");
        if(fillAlpha != 1.0) {
          fillElement.setAttribute("opacity", fillAlpha + "");
        }
        shapeElement.appendChild(fillElement);
      }
    }
    
    // Formula referenced by the path (@0)
    Element formulasElement = DOM.createElement("v:formulas");
    Element f0 = DOM.createElement("v:f");
    formulasElement.appendChild(f0);
    shapeElement.appendChild(formulasElement);
    // Each circle carries its own formulas element because its path refers to @0.
    f0.setAttribute("eqn", "prod 360 65535 1");
  
    groupElement.appendChild(shapeElement);
    c.setAttached(true);
  }
  
  /**
   * Update a particle shape.
   * @param p Particle shape to update.
   */
  protected void updateParticles(Particles p) {
    @SuppressWarnings("unchecked")
    List<Element> list = (List<Element>) p.getData();
    // The list built by renderParticles: the stroke-only element first if present, then the
    // fill-only element.
    assert((list!=null) && !list.isEmpty());    
    
    JSOStack<String> pathStr = JSOStack.create();
    // Pixels per view unit on each axis; e.g. a viewport 800 wide over a view width of 400 gives
    // 2.
    double pixw = viewport.getWidth() / getViewWidth();
    double pixh = viewport.getHeight() / getViewHeight();
    
    // Half the particle size in pixels; e.g. size 6 with pixw 2 gives xr 6.
    double xr = (p.getSize() * pixw) / 2.0;
    double yr = (p.getSize() * pixh) / 2.0;
    
    int[] xy = p.getXY();
    // Cross arms are half as long, so xr 6 becomes 3.
    if((p.getStyle() == Particles.ParticleStyle.CROSS) || 
       (p.getStyle() == Particles.ParticleStyle.CROSS)) {
      xr *= 0.5;
      yr *= 0.5;
    }
    
    // xy holds interleaved x,y pairs, so count particles read 2*count entries, with x at even and
    // y at odd indexes.
    for(int i=0; i< p.getCount() * 2; i+=2) {
      int x = xy[i];
      int y = xy[i+1];

      if((p.getStyle() == Particles.ParticleStyle.CROSS) || 
         (p.getStyle() == Particles.ParticleStyle.CROSS)) {
        // A cross is the same circle plus two diagonals; e.g. x=100, y=50, xr=yr=3 gives "M 97 47
        // L 103 53 M 97 53 L 103 47 Z".
        pathStr.push(" al" + xy[i] + "," + xy[i+1] + ",@1,@2,0,@0xe");
        pathStr.push(" M " + Math.round(x-xr) + " " + Math.round(y-yr) + 
            " L " + Math.round(x+xr) + " " + Math.round(y+yr) +             
            " M " + Math.round(x-xr) + " " + Math.round(y+yr) + 
            " L " + Math.round(x+xr) + " " + Math.round(y-yr) + 
                " Z ");
      }  else {        
        // Other styles draw only the circle, whose radii come from formulas @1 and @2 rather than
        // xr and yr.
        pathStr.push(" al" + xy[i] + "," + xy[i+1] + ",@1,@2,0,@0xe");
      } 
    }
    
    // All particles become one path string, so a single attribute write redraws the whole set.
    String path = pathStr.join();
    // Stroke-only and fill-only elements share one path; whichever exists is at index 0 and the
    // fill-only one is at index 1 when both exist.
    list.get(0).setAttribute("path", path);
    if(list.size() > 1) {
      list.get(1).setAttribute("path", path);
    }
  }
  
  /**
   * Draw particle shape.
   * @param p Particles shape to draw.
   */
  protected void renderParticles(Particles p) {
    // Null XY builds nothing and the particles stay unattached.
    if(p.getXY() == null) {
      return;
    }
     
    // Create the structure 
    List<Element> list = new ArrayList<Element>();
    // The empty list is stored before any elements are added; the same list object is then filled
    // in place.
    p.setData(list);
    
    // Stroked outlines
    if(p.getStrokeColor() != null) {
      Element strokeOnlyElement = createTag("v:shape");
      list.add(strokeOnlyElement);
      
      strokeOnlyElement.setAttribute("coordorigin","0,0");
      strokeOnlyElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + 
              space.getRoundedHeight());
      
      if(!p.isVisible()) {
        strokeOnlyElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
      }
      strokeOnlyElement.getStyle().setZIndex(p.getZIndex());
      strokeOnlyElement.getStyle().setPosition(Style.Position.ABSOLUTE);
      strokeOnlyElement.getStyle().setTop(0.0, Unit.PX);
      strokeOnlyElement.getStyle().setLeft(0.0, Unit.PX);
      strokeOnlyElement.getStyle().setWidth(space.getWidth(), Unit.PX);
      strokeOnlyElement.getStyle().setHeight(space.getHeight(), Unit.PX);
      
      // Outlines and fills are split into two elements; this one never fills.
      strokeOnlyElement.setAttribute("filled", "f");    
      strokeOnlyElement.setAttribute("strokecolor", GraphicsUtils.toCssRgb(p.getStrokeColor()));
      strokeOnlyElement.setAttribute("strokeweight", p.getStrokeWidth() + "");
      // Each element gets its own formulas because the shared path refers to @0, @1 and @2.
      addParticleFormulas(strokeOnlyElement, p.getSize());

      groupElement.appendChild(strokeOnlyElement);
    }
    
    // Filled particles    
    if(p.getFillColor() != null) {
      Element fillOnlyElement = createTag("v:shape");
      list.add(fillOnlyElement);
      
      fillOnlyElement.setAttribute("coordorigin","0,0");
      fillOnlyElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + 
              space.getRoundedHeight());
      if(!p.isVisible()) {
        fillOnlyElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
      }
      fillOnlyElement.getStyle().setZIndex(p.getZIndex());
      fillOnlyElement.getStyle().setPosition(Style.Position.ABSOLUTE);
      fillOnlyElement.getStyle().setTop(0.0, Unit.PX);
      fillOnlyElement.getStyle().setLeft(0.0, Unit.PX);
      fillOnlyElement.getStyle().setWidth(space.getWidth(), Unit.PX);
      fillOnlyElement.getStyle().setHeight(space.getHeight(), Unit.PX);
      
      fillOnlyElement.setAttribute("fillcolor", GraphicsUtils.toCssRgb(p.getFillColor()));
      // The fill element never strokes, so outlines come only from the stroke-only element.
      fillOnlyElement.setAttribute("stroked", "f");    
      addParticleFormulas(fillOnlyElement, p.getSize());

      // Add transparency to the fill
      float fillAlpha = GraphicsUtils.toAlpha(p.getFillColor());
      // Only a translucent fill gets a v:fill child with opacity.
      if(fillAlpha != 1.0) {
        Element fillElement = DOM.createElement("v:fill");
        fillElement.setAttribute("opacity", fillAlpha + "");
        fillOnlyElement.appendChild(fillElement);               
      }
      
      groupElement.appendChild(fillOnlyElement);
    }

    // The shape is marked attached whatever the list holds; renderShape then runs the first
    // update.
    p.setAttached(true);
  }

  private void addParticleFormulas(Element target, int size) {
    // Formulas referenced by the particle paths (@0, @1, @2)
    Element formulasElement = DOM.createElement("v:formulas");
    Element f0 = DOM.createElement("v:f");
    formulasElement.appendChild(f0);
    target.appendChild(formulasElement);
    f0.setAttribute("eqn", "prod 360 65535 1");
   
    Element f1 = DOM.createElement("v:f");
    formulasElement.appendChild(f1);
    f1.setAttribute("eqn", "prod width " +  Math.max(1,(size/2)) + " pixelwidth");

    Element f2 = DOM.createElement("v:f");
    formulasElement.appendChild(f2);
    f2.setAttribute("eqn", "prod height " +  Math.max(1,(size/2)) + " pixelheight");
  }

  /**
   * Update image.
   * @param shape Image to update.
   */
  protected void updateImage(ImageShape shape) {
    // Scalable images are positioned and sized in pixels; the others are
    // positioned in percent of the coordinate space.
    
    Element elem = (Element) shape.getData();
    assert(elem != null);
    
    // Images react only to POSITION; a DATA-only update changes nothing here.
    if(shape.getUpdateSet().contains(Update.POSITION)) {     
      if(shape.isScalable()) {
        elem.getStyle().setLeft(shape.getX(), Style.Unit.PX);
        elem.getStyle().setTop(shape.getY(), Style.Unit.PX);
        elem.getStyle().setWidth(shape.getWidth(), Style.Unit.PX);
        elem.getStyle().setHeight(shape.getHeight(), Style.Unit.PX);
      }
      else {
        // Percent of the coordinate space; e.g. x=160 in a space 640 wide gives left 25%.
        elem.getStyle().setLeft(100.0 * shape.getX() / space.getWidth(), Style.Unit.PCT);
        elem.getStyle().setTop(100.0 * shape.getY() / space.getHeight(), Style.Unit.PCT);       
      }
      
      // Do any alignment stuff
      switch(shape.getAlignment()) {
        case CENTER:          
          elem.getStyle().setMarginLeft(-elem.getOffsetWidth() / 2, Style.Unit.PX);
          elem.getStyle().setMarginTop(-elem.getOffsetHeight() / 2, Style.Unit.PX);
          break;
        case CENTER_TOP:
          elem.getStyle().setMarginLeft(-elem.getOffsetWidth() / 2, Style.Unit.PX);
          break;
        case CENTER_BOTTOM:
          elem.getStyle().setMarginLeft(-elem.getOffsetWidth() / 2, Style.Unit.PX);
          elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
          break;
        case LEFT_BOTTOM:
          elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
          break;
        case RIGHT_TOP:
          elem.getStyle().setMarginLeft(-elem.getOffsetWidth(), Style.Unit.PX);
          break;                         
        case RIGHT_BOTTOM:
          elem.getStyle().setMarginLeft(-elem.getOffsetWidth(), Style.Unit.PX);
          elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
          break;                         
        default:
          break;
      }
    }      
  }
  
  /**
   * Draw an image in VML.
   * @param shape Image to draw.
   */
  protected void renderImage(ImageShape shape) {    
    // Scalable images become v:image elements in the group; the others become divs in the HTML
    // layer.
    if(shape.isScalable()) {
      // Scalable images are drawn as VML images
      Element imageElement = createTag("v:image");
      shape.setData(imageElement);
      
      // Coordinate size matches the coordinate space
      imageElement.setAttribute("coordorigin","0,0");
      // Unlike the shape elements, this coordsize uses the unrounded width and height.
      imageElement.setAttribute("coordsize", "" + space.getWidth() + "," + space.getHeight());
      
      imageElement.setId("shape" + shape.getId());    
      if(shape instanceof UrlImageShape) {
        UrlImageShape urlShape = (UrlImageShape) shape;          
        imageElement.setAttribute("src", urlShape.getUrl());
      } else if(shape instanceof ImageResourceShape) {
        assert(false);        
      }    
        
      if(!shape.isVisible()) {
        imageElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
      }
      imageElement.getStyle().setZIndex(shape.getZIndex());
      // No left, top or size is set here; updateImage sets them when POSITION is pending.
      imageElement.getStyle().setPosition(Style.Position.ABSOLUTE);
      
      // Add the image
      groupElement.appendChild(imageElement);
    } 
    else {
      // Non-scalable images are placed in the HTML layer
      if (htmlElement == null) {
        // The HTML layer is created on first use, taking the z-index of the shape that needs it
        // first.
        initHtmlElement(shape.getZIndex());
      }
      
      // A plain div wrapper so that updateImage can position it and align it by its offset size.
      Element elem = DOM.createElement("div");    
      
      elem.setId("shape" + shape.getId());
      shape.setData(elem);      
      
      if(!shape.isVisible()) {
        elem.getStyle().setVisibility(Style.Visibility.HIDDEN);
      }      
      elem.getStyle().setPadding(0.0, Unit.PX);
      elem.getStyle().setMargin(0.0, Unit.PX);      
      elem.getStyle().setPosition(Style.Position.ABSOLUTE);
      elem.getStyle().setZIndex(shape.getZIndex());

      if(shape instanceof UrlImageShape) {
        UrlImageShape urlShape = (UrlImageShape) shape;          
        assert(false);
      } else if(shape instanceof ImageResourceShape) {
        ImageResourceShape rcShape = (ImageResourceShape) shape;   
        // The resource is rendered to SafeHtml and set as the wrapper's inner HTML.
        SafeHtml html = imageRenderer.render(rcShape.getResource());
        elem.setInnerSafeHtml(html);
      }   
      
      // This goes into the HTML layer, not the VML group, so it is not scaled with the coordinate
      // space.
      htmlElement.appendChild(elem);
    }
    
    shape.setAttached(true);
  }
  
  @Override
  protected void renderText(TextShape shape) {
    // Text also needs the HTML layer, which is created here before the superclass renders.
    if(htmlElement == null) {
      initHtmlElement(shape.getZIndex());
    }
    super.renderText(shape);
  }
}
