/*
 * Renders shapes as VML inside an HTML panel: asWidget builds an AbsolutePanel holding a v:group
 * whose coordorigin and coordsize follow the viewport, add renders a shape through the subclass's
 * renderShape and keeps it in shapeList, and each update() pass renders shapes not yet attached
 * and reapplies pending changes. Text labels are HTML divs inside a v:textbox that is scaled and
 * shifted as percentages of the coordinate space. A label is hidden when its box overlaps one
 * already placed in the per-z-index quadtree during the current pass. Helpers build VML path
 * strings from integer coordinate arrays ending at an Integer.MIN_VALUE marker or at the end of
 * the array. toImageURL replays the visible shapes into an SVG display to produce the image.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safecss.shared.SafeStylesBuilder;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * Abstract Graphics implementation using VML rendered in HTML code.
 */
public abstract class AbstractVmlGraphics extends AbstractGraphics
{
   private static Logger logger = Logger.getLogger(AbstractVmlGraphics.class.getName());

   /**
    * Created once in the static block through GWT.create.
    */
   private static Template template;

   /**
    * Registers the "v" namespace prefix with the document so elements created as v:group, v:shape
    * and v:textbox are handled as VML; the static block runs this before any tag is created.
    */
   private native static void init() /*-{
      $doc.namespaces.add("v","urn:schemas-microsoft-com:vml","#default#VML");
   }-*/;

   /**
    * Creates the element by its prefixed name through document.createElement, which VML tag names
    * need.
    */
   protected native static Element createTag( String tagName ) /*-{
      return $doc.createElement(tagName);
   }-*/;

   /**
    * Textbox that holds the label divs; null until initHtmlElement runs, and renderText and
    * positionHtmlPanel do nothing while it is null.
    */
   protected Element htmlElement = null;
   /**
    * Created in asWidget; onResize, setViewport and initHtmlElement use it, so asWidget must run
    * before any of them.
    */
   protected Element groupElement = null;

   /**
    * Shapes in insertion order; update() and toImageURL walk this list.
    */
   protected ArrayList<Shape> shapeList = new ArrayList<Shape>();

   /**
    * Kept so toImageURL can pass the same background to the SVG copy.
    */
   protected Integer bkgColor;

   static
   {
      AbstractVmlGraphics.init();
      AbstractVmlGraphics.template = GWT.create(Template.class);
   }

   @Override
   public Widget asWidget()
   {
      // Builds the widget only once; later calls return the same root.
      if (root != null)
         return root;

      // Create the root element
      logger.fine("Creating root element for Graphics implementation " + this.getClass());
      root = new AbsolutePanel();
      root.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
      root.getElement().setAttribute("align", "left");

      // Starts at 100 px square; onResize later sets it to the view size so the group's coordsize
      // maps the viewport onto the whole view.
      groupElement = createTag("v:group");
      groupElement.getStyle().setPosition(Style.Position.ABSOLUTE);
      groupElement.getStyle().setTop(0.0, Style.Unit.PX);
      groupElement.getStyle().setLeft(0.0, Style.Unit.PX);
      groupElement.getStyle().setHeight(100.0, Style.Unit.PX);
      groupElement.getStyle().setWidth(100.0, Style.Unit.PX);
      root.getElement().appendChild(groupElement);

      return root;
   }

   protected abstract void renderShape( Shape shape );
   
   protected abstract void updateShape( Shape shape );

   /**
    * x and y are in coordinate units; they are turned into view pixels, offset by the root's page
    * position, and tested against the element's page bounds. The element comes from the shape's
    * data, so an unattached shape or one with no element never hits.
    */
   @Override
   public boolean coordWithinBounds( Shape shape, int x, int y )
   {
      if ( !shape.isAttached() )
         return false;

      Element elem = (Element) shape.getData();

      if (elem == null)
         return false;

      CoordPoint coord = new CoordPoint(x, y);
      CoordPoint absPt = toView(coord);
      double absx = absPt.getX() + root.getElement().getAbsoluteLeft() ;
      double absy = absPt.getY() + root.getElement().getAbsoluteTop() ;

      // Hit test against the element's absolute bounds
      Bounds bounds = new Bounds(elem, true);
      return bounds.contains(absx, absy);
   }

   @Override
   public void add( Shape shape )
   {
      // A shape may join only one display; this check runs only when assertions are enabled.
      assert shape.getDisplay() == null;

      // Render the shape
      renderShape(shape);

      // Add the shape to the list
      shapeList.add(shape);

      // Associate shape to display
      shape.setDisplay(this);
   }

   /**
    * Each pass empties QuadtreeFactory first, so label collisions are tested only against labels
    * placed during this same pass.
    */
   @Override
   public void update()
   {
      // Clear the QuadTree 
      QuadtreeFactory.clear();

      // Update the shapes
      for (Shape shape : shapeList)
      {
         // Render new shapes
         if ( !shape.isAttached() )
            renderShape(shape);

         // Update attached shapes
         if ( shape.isAttached() && shape.isUpdated())
         {
            // Changes are cleared after they are applied so the same change is not applied again
            // on the next frame.
            updateShape(shape);
            shape.clearUpdates();
         }
      }
   }

   /**
    * Mark all text shape as update to recalculate the quadratic tree for collision detection
    */
   private void markTextUpdatedForCollisionDetection()
   {
      // Sets POSITION on every attached TextShape so the next update() repositions each label and
      // runs its collision test again.
      for (Shape shape : shapeList)
      {
         if ( shape.isAttached() && shape instanceof TextShape)
         {
            shape.setUpdated(EnumSet.of(Shape.Update.POSITION));
         }
      }
   }

   @Override
   public void onResize()
   {
      // Labels are marked before the group is resized so that the frame scheduled below lays every
      // label out again.
      markTextUpdatedForCollisionDetection();
      
      // The group takes the view's pixel size; its coordsize then spreads the viewport across that
      // size.
      groupElement.getStyle().setWidth(getViewWidth(), Style.Unit.PX);
      groupElement.getStyle().setHeight(getViewHeight(), Style.Unit.PX);
      scheduleUpdate();
   }

   @Override
   public void setViewport( CoordBox viewport )
   {
      // Same marking as in onResize, because a new viewport moves labels relative to one another
      // on screen.
      markTextUpdatedForCollisionDetection();

      // The parent class stores a copy and schedules a frame; the group attributes below are set
      // in the same call, before that frame runs.
      super.setViewport(viewport);

      // VML takes integers here, so the viewport is rounded; an origin x of 10.6 becomes 11.
      groupElement.setAttribute("coordorigin", viewport.getRoundedX() + "," + viewport.getRoundedY());
      groupElement.setAttribute("coordsize", viewport.getRoundedWidth() + "," + viewport.getRoundedHeight());
   }

   @Override
   public void setBackgroundColor( Integer color )
   {
      bkgColor = color;
      // A null color is stored but leaves whatever background the root already has; root must
      // exist before this call.
      if (color != null)
      {
         String cssColor = GraphicsUtils.toCssRgb(color.intValue());
         root.getElement().getStyle().setBackgroundColor(cssColor);
      }
   }

   /**
    * Each non-null ring becomes its own subpath ended by "xe" (close, then end); null rings are
    * skipped. Rings are smoothed into bezier curves when SMOOTH_POLYGONS is on.
    */
   protected String renderPolygonPath( int[][] coords )
   {
      // Create the path
      JSOStack<String> pathStr = JSOStack.create();

      for ( int[] c : coords )
      {
         if ( c == null )
            continue;

         if ( SMOOTH_POLYGONS )
            drawBezierPolygon(c, pathStr, SMOOTH_ALPHA);
         else
            drawPolygon(c, pathStr);

         // Close polygon
         pathStr.push("xe");
      }

      return pathStr.join();
   }

   /**
    * Same walk as renderPolygonPath, but each subpath ends with "e" only, so the line stays open.
    */
   protected String renderLinePath( int[][] coords )
   {
      // Create the path
      JSOStack<String> pathStr = JSOStack.create();

      for ( int[] c : coords )
      {
         if ( c == null )
            continue;

         drawPolygon(c, pathStr);

         // do not close 
         pathStr.push("e");
      }

      return pathStr.join();
   }

   /**
    * Absolute move to the first point, then "r" with relative steps from each point to the next;
    * the walk stops at the end of the array or at an Integer.MIN_VALUE marker in an x slot. For
    * {10,20,15,25} the output is " m10,20r", "5,", "5 ".
    */
   protected void drawPolygon(int[] c, JSOStack<String> pathStr)
   {
      pathStr.push(" m" + c[0] + "," + c[1] + "r");
      for (int i = 2 ; i < c.length && c[i] != Integer.MIN_VALUE ; i+=2)
      {
         pathStr.push(c[i]-c[i-2] + ",");
         pathStr.push(c[i+1]-c[i-1] + " ");
      }
   }

   /**
    * The bezier array is read in groups of six: two control points, then the end point. The path
    * starts at the last point so the curve closes on itself. Each "v" segment is written relative
    * to the previous end point, tracked in x and y, and each value is rounded. An
    * Integer.MIN_VALUE entry stops the loop.
    */
   protected void drawBezierPolygon( int[] c, JSOStack<String> pathStr, double smoothAlpha )
   {
      double[] xy = GraphicsUtils.computeBezierPolygon(c, smoothAlpha);
      
      double x = xy[xy.length-2];
      double y = xy[xy.length-1];
      pathStr.push(" m" + Math.round(x) + "," + Math.round(y));
      for (int i = 0 ; i < xy.length && xy[i] != Integer.MIN_VALUE ; i += 6)
      {
         // Relative bezier curves 
         pathStr.push("v" 
               + Math.round(xy[i+0]-x) + " " + Math.round(xy[i+1]-y) + " " // control pt 1 
               + Math.round(xy[i+2]-x) + " " + Math.round(xy[i+3]-y) + " " // control pt 2
               + Math.round(xy[i+4]-x) + " " + Math.round(xy[i+5]-y));     // target pt
         x = xy[i+4];
         y = xy[i+5];
      }
   }

   /**
    * Builds, once, a v:shape that covers the whole coordinate space with no fill and no stroke;
    * its coordsize equals the rounded space, and it holds the textbox that carries the label divs.
    * It reads space and groupElement, so setCoordSpace and asWidget must come first.
    */
   protected void initHtmlElement( int zIndex )
   {
      if ( htmlElement != null )
         return;

      Element rectElement = createTag("v:shape");
      rectElement.setAttribute("coordorigin", "0,0");
      rectElement.setAttribute("coordsize", "" + space.getRoundedWidth() + "," + space.getRoundedHeight());
      rectElement.setAttribute("filled", "f");
      rectElement.getStyle().setTop(0.0, Style.Unit.PX);
      rectElement.getStyle().setLeft(0.0, Style.Unit.PX);
      rectElement.getStyle().setWidth(space.getWidth(), Style.Unit.PX);
      rectElement.getStyle().setHeight(space.getHeight(), Style.Unit.PX);
      rectElement.getStyle().setZIndex(zIndex);
      rectElement.setAttribute("stroked", "f");
      rectElement.getStyle().setPosition(Style.Position.ABSOLUTE);

      htmlElement = createTag("v:textbox");
      htmlElement.setAttribute("inset", "0px, 0px, 0px, 0px");
      htmlElement.getStyle().setOverflow(Style.Overflow.VISIBLE);
      htmlElement.getStyle().setPadding(0.0, Style.Unit.PX);
      htmlElement.getStyle().setMargin(0.0, Style.Unit.PX);

      rectElement.appendChild(htmlElement);
      groupElement.appendChild(rectElement);
   }

   /**
    * Shifts and scales the textbox as percentages so labels follow the viewport; it returns early
    * while the textbox, space or viewport is missing. pixw is coordinate units per pixel: with a
    * viewport at x=200 that is 1000 wide, a 500 px view and a space 2000 wide, pixw=2,
    * left=-100*200/2/500=-20%, and width=100*2000/1000=200%.
    */
   protected void positionHtmlPanel()
   {
      if ( htmlElement == null )
         return;

      if ( space == null )
         return;

      if ( viewport == null )
         return;

      int w = getViewWidth();
      int h = getViewHeight();
      double pixw = viewport.getWidth() / w;
      double pixh = viewport.getHeight() / h;

      double left = -100.0 * viewport.getX()/pixw / w;
      double top = -100.0 * viewport.getY()/pixh / h;
      
      double vpScaleX = 100.0 * space.getWidth() / viewport.getWidth();  
      double vpScaleY = 100.0 * space.getHeight() / viewport.getHeight();  

      htmlElement.getStyle().setLeft(left, Style.Unit.PCT);
      htmlElement.getStyle().setTop(top, Style.Unit.PCT);
      htmlElement.getStyle().setWidth(vpScaleX, Style.Unit.PCT);
      htmlElement.getStyle().setHeight(vpScaleY, Style.Unit.PCT);
   }

   /**
    * Each line is trimmed and escaped, and lines are joined with <br/>. The color comes from the
    * fill color, the size is in px and the family is the shape's font, and the template wraps it
    * all in a nowrap div.
    */
   protected SafeHtml toLabelHTML(TextShape text)
   {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      String[] lines = text.getLines();
      for (int i=0;i<lines.length;i++)
      {
         String line = lines[i].trim();
         if (i != 0)
            sb.appendHtmlConstant("<br/>");
         sb.appendEscaped(line);
      }

      // Add style information
      String    color = GraphicsUtils.toCssRgb(text.getFillColor().intValue());
      SafeStylesBuilder ssb = new SafeStylesBuilder();
      ssb.trustedColor(color);
      ssb.fontSize(text.getSize(), Style.Unit.PX);
      ssb.trustedNameAndValue("font-family", text.getFont()); //FIXME: Potential security issue if font is a user input

      return template.text(sb.toSafeHtml(), ssb.toSafeStyles());
   }

   /**
    * View x minus half the width, converted back to coordinate units and rounded; only the x
    * result is used.
    */
   private int leftEdge(double x, double width)
   {
      CoordPoint coordPoint = new CoordPoint(x - width/2, 0);
      return toCoord(coordPoint).getRoundedX();
   }

   private int rightEdge(double x, double width)
   {
      CoordPoint coordPoint = new CoordPoint(x + width/2, 0);
      return toCoord(coordPoint).getRoundedX();
   }

   /**
    * A first line of two or three characters matching an uppercase letter followed by 1 to 99 (for
    * example "B12") counts as a grid label and is left-aligned. Any other label is centered,
    * pinned at 0 when its left edge falls below 0, or pinned to the right side when its right edge
    * passes the space's maximum x, with a margin that centers it vertically.
    */
   private void alignAndPositionLabels(double x, double y, double width, TextShape text)
   {
      boolean isGridLabel = false;
      String[] lines = text.getLines();
      if (lines[0] != null && (lines[0].length() == 2 || lines[0].length() == 3))
      { // Detect grid labels such as "B12"
         RegExp pattern = RegExp.compile("[A-Z][1-9]\\d{0,1}$");
         isGridLabel = pattern.test(lines[0]);
      }

      Element elem = (Element) text.getData();
      CoordPoint coord = new CoordPoint(x, y);
      CoordPoint viewPt = toView(coord);

      // The width passed in is replaced by the element's rendered width in pixels.
      width = elem.getAbsoluteRight() - elem.getAbsoluteLeft();

      if (!isGridLabel) // If the label isn't a grid label
      {
         int leftEdge = leftEdge(viewPt.getX(), width);
         int rightEdge = rightEdge(viewPt.getX(), width);

         if (leftEdge < 0)
         {
            elem.getStyle().setLeft(0, Style.Unit.PT);
            elem.getStyle().setMarginLeft(0, Style.Unit.PT);
            elem.getStyle().setMarginTop(-elem.getOffsetHeight()/2, Style.Unit.PX);
         }
         else if (rightEdge > getCoordSpace().getMaxX())
         {
            elem.getStyle().setLeft(100, Style.Unit.PCT);
            elem.getStyle().setMarginLeft(-elem.getOffsetWidth(), Style.Unit.PX);
            elem.getStyle().setMarginTop(-elem.getOffsetHeight()/2, Style.Unit.PX);
         }
         elem.getStyle().setTextAlign(Style.TextAlign.CENTER);
      }
      else // If the label is a grid label
      {
         elem.getStyle().setTextAlign(Style.TextAlign.LEFT);
      }
   }

   /**
    * Applies opacity and visibility when those changes are pending, places the label as a
    * percentage of the space, offsets its margins by its rendered size for the alignment, and then
    * clamps it to the edges. Next it runs the collision test in the quadtree for its z-index. A
    * collision hides the label and returns before its content is rebuilt; otherwise a visible
    * label is recorded in the tree and its HTML is replaced.
    */
   protected void updateText(TextShape text)
   {
      Element elem = (Element) text.getData();
      assert elem != null;

      // Update presentation
      EnumSet<Shape.Update> updates = text.getUpdateSet();
      if (updates.contains(Shape.Update.FILLED_STROKED))
      {
         float fillAlpha = GraphicsUtils.toAlpha(text.getFillColor().intValue());
         if (fillAlpha != 1f)
            elem.getStyle().setOpacity(fillAlpha);
         else
            elem.getStyle().clearOpacity();
      }
      if (updates.contains(Shape.Update.VISIBILITY))
         elem.getStyle().setVisibility(text.isVisible() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);

      // Move label if needed
      if ((updates.contains(Shape.Update.DATA) || updates.contains(Shape.Update.POSITION)) && space != null)
      {
         // Percentages of the space, which positionHtmlPanel maps onto the screen; text x=500 in a
         // space 2000 wide gives 25%.
         elem.getStyle().setLeft(100.0 * text.getX() / space.getWidth(), Style.Unit.PCT);
         elem.getStyle().setTop(100.0 * text.getY() / space.getHeight(), Style.Unit.PCT);

         switch (text.getAlignment())
         {
            case CENTER:
               elem.getStyle().setTextAlign(Style.TextAlign.CENTER);
               // Margins use the element's size as it stands now, before this call replaces its
               // content at the end.
               elem.getStyle().setMarginLeft(-elem.getOffsetWidth()/2, Style.Unit.PX);
               elem.getStyle().setMarginTop(-elem.getOffsetHeight()/2, Style.Unit.PX);
               break;
            case CENTER_TOP:
               elem.getStyle().setTextAlign(Style.TextAlign.CENTER);
               elem.getStyle().setMarginLeft(-elem.getOffsetWidth()/2, Style.Unit.PX);
               break;
            case CENTER_BOTTOM:
               elem.getStyle().setTextAlign(Style.TextAlign.CENTER);
               elem.getStyle().setMarginLeft(-elem.getOffsetWidth()/2, Style.Unit.PX);
               elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
               break;
            case LEFT_BOTTOM:
               elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
               break;
            case RIGHT_TOP:
               elem.getStyle().setTextAlign(Style.TextAlign.RIGHT);
               elem.getStyle().setMarginLeft(-elem.getOffsetWidth(), Style.Unit.PX);
               break;
            case RIGHT_BOTTOM:
               elem.getStyle().setTextAlign(Style.TextAlign.RIGHT);
               elem.getStyle().setMarginLeft(-elem.getOffsetWidth(), Style.Unit.PX);
               elem.getStyle().setMarginTop(-elem.getOffsetHeight(), Style.Unit.PX);
               break;
            default:
               break;
         }
      }

      // Reads space with no null check, so a coordinate space must be set before any label is
      // updated.
      alignAndPositionLabels(text.getX(), text.getY(), space.getWidth(), text);

      // Offset bounds, relative to the label's offset parent.
      Bounds bounds = new Bounds(elem,false);

      // One tree per z-index, so only labels on the same layer can hide each other; the tree spans
      // the view less 50 px on each axis.
      Quadtree quadtree = QuadtreeFactory.getQuadTree(text.getZIndex(),getViewWidth()-50,getViewHeight()-50);
      List<Bounds> returnObjects = new ArrayList<Bounds>();
      quadtree.retrieve(returnObjects,bounds);
      for (Bounds rbounds:returnObjects)
      {
         // The first overlap with a label already placed hides this one; the early return also
         // skips the content update below.
         if (Quadtree.isIntersecting(rbounds, bounds))
         {
            //we have collided. Hide the label.
            elem.getStyle().setVisibility(Style.Visibility.HIDDEN);
            return;
         }
      }

      //no collision, insert the label into quadtree and show it unless the shape is hidden.
      if (text.isVisible())
         quadtree.insert(bounds);

      // A hidden label is not recorded in the tree, so it never hides another label.
      elem.getStyle().setVisibility(text.isVisible() ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
      elem.setInnerSafeHtml(toLabelHTML(text));
   }

   /**
    * Joins the trimmed lines with no separator; {" A ", "B"} gives "AB".
    */
   protected String toLabel(TextShape text)
   {
      StringBuilder sb = new StringBuilder();
      String[] lines = text.getLines();
      for (int i=0;i<lines.length;i++)
      {
         String line = lines[i].trim();
         sb.append(line);
      }
      return sb.toString();
   }
   
   /**
    * Does nothing until the textbox exists or while the shape has no lines. The div gets the ID
    * prefix plus the shape id and is stored as the shape's data, which updateText and
    * coordWithinBounds read back. The shape is marked attached before updateText runs.
    */
   protected void renderText(TextShape text)
   {
      assert text.getData() == null;

      if ( htmlElement == null )
         return;

      if (text.getLines() == null)
         return;

      // Create the element
      Element elem = DOM.createElement("div");
      elem.setId(ID_PREFIX + text.getId());
      text.setData(elem);

      // Define style (visibility, opacity, overflow and position)
      if (!text.isVisible())
         elem.getStyle().setVisibility(Style.Visibility.HIDDEN);
      
      float fillAlpha = GraphicsUtils.toAlpha(text.getFillColor().intValue());
      if (fillAlpha != 1f)
         elem.getStyle().setOpacity(fillAlpha);

      elem.getStyle().setOverflow(Style.Overflow.VISIBLE);
      elem.getStyle().setPadding(0.0, Style.Unit.PX);
      elem.getStyle().setMargin(0.0, Style.Unit.PX);
      elem.getStyle().setPosition(Style.Position.ABSOLUTE);
      elem.getStyle().setZIndex(text.getZIndex());

      // Add to html panel
      htmlElement.appendChild(elem);

      // Finalize update
      text.setAttached(true);
      updateText(text);
   }
   
   /**
    * Sets the alpha filter from a 0 to 100 opacity value; it is skipped only for 100 on a style
    * with no filter yet, so a filter that is already set is still rewritten.
    */
   static native void setOpacity ( Style style, int opacity ) /*-{
      // Set filter values only when needed
      if (opacity == 100 && style.filter == "") 
         return;
      style.filter = "progid:DXImageTransform.Microsoft.Alpha(opacity=" + opacity + ")";
   }-*/;  

   @Override
   public boolean isVectorBased()
   {
      // Output is VML paths, which are vector shapes.
      return true;
   }

   /**
    * Returns a VML path made of a box drawn around the space, followed by the given path
    */
   protected String drawInverseBox(String path)
   {
      // Create the path
      JSOStack<String> pathStr = JSOStack.create();
      // Closed rectangle from (-W,-H) to (2W,2H), three times the rounded space on each axis; with
      // W=100 its x runs from -100 to 200.
      drawPolygon(new int[]{-space.getRoundedWidth(),-space.getRoundedHeight()
            ,-space.getRoundedWidth(),2*space.getRoundedHeight()
            ,2*space.getRoundedWidth(),2*space.getRoundedHeight()
            ,2*space.getRoundedWidth(),-space.getRoundedHeight()
            ,-space.getRoundedWidth(),-space.getRoundedHeight()},pathStr);
      pathStr.push("x ");
      pathStr.push(path);
      return pathStr.join();
   }
   
   /**
    * Builds an XmlSvgGraphics on the same root, gives it the requested viewport, this display's
    * background and space, adds each visible shape, and lets it produce the image. The parameter
    * viewport hides the field of the same name.
    */
   @Override
   public String toImageURL(CoordBox viewport, int width, int height, String imageType)
   {
      // SVG to image will be used to render our VML to Image
      XmlSvgGraphics svg = new XmlSvgGraphics(root);
      svg.setViewport(viewport);
      svg.setBackgroundColor(bkgColor);
      svg.setCoordSpace(space);

      for (Shape shape : shapeList)
      {
         if (shape.isVisible())
            svg.add(shape);
      }

      return svg.toImageURL(viewport, width, height, imageType);
   }

   /**
    * {0} is the escaped label markup and {1} the built styles; the div keeps text on one line and
    * lets it overflow visibly.
    */
   interface Template extends SafeHtmlTemplates
   {
      @SafeHtmlTemplates.Template("<div style='{1};white-space: nowrap; overflow: visible;'>{0}</div>")
      SafeHtml text(SafeHtml content, SafeStyles styles);
   }
}
