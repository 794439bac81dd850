/*
 * Holds the shared state of a display: the viewport (the visible part of coordinate space, like an
 * SVG viewBox), the coordinate space, and the root widget whose parent element sets the pixel size
 * of the view. toView and toCoord map points linearly between coordinate units and view pixels
 * using that parent size, so root must be created and attached before either is called. Redraws
 * are event driven: a shape change (onUpdate) or a new viewport requests an animation frame, and
 * that frame calls the subclass's update(). Rendering options come from URL parameters read once
 * at class load.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.animation.client.AnimationScheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import java.util.EnumSet;

/**
 * Abstract Graphics implementation handling the viewport, the coordinate space and update scheduling.
 */
public abstract class AbstractGraphics implements Graphics, Shape.ShapeDisplay
{
   // URL parameter "sp": draw polygons as smoothed (bezier) curves
   protected final static boolean SMOOTH_POLYGONS = UrlParams.getBoolParam("sp", false);
   // URL parameter "st": smoothing threshold
   protected final static double SMOOTH_THRESHOLD = UrlParams.getDoubleParam("st", 6.0);
   // URL parameter "sa": smoothing factor used for bezier polygons
   protected final static double SMOOTH_ALPHA = UrlParams.getDoubleParam("sa", 0.3);
   // URL parameter "rd": render delay
   protected final static int RENDER_DELAY = UrlParams.getIntParam("rd", 100);

   // ID prefix for shapes
   protected final static String ID_PREFIX = "shape";

   /**
    * Mutable pixel rectangle used for hit tests, label collision tests and alignment offsets.
    */
   protected static class Bounds
   {
      double x;
      double y;
      double w;
      double h;
      
      Bounds( double x, double y, double w, double h )
      {
         this.x = x;
         this.y = y;
         this.w = w;
         this.h = h;
      }

      /**
       * With absolute true the box is in page coordinates; otherwise it uses offsets relative to
       * the element's offset parent.
       */
      Bounds( Element elem, boolean absolute )
      {
         if (absolute)
         {
            x = elem.getAbsoluteLeft();
            y = elem.getAbsoluteTop();
            w = elem.getAbsoluteRight() - x;
            h = elem.getAbsoluteBottom() - y;
         }
         else
         {
            x = elem.getOffsetLeft();
            y = elem.getOffsetTop();
            w = elem.getOffsetWidth();
            h = elem.getOffsetHeight();
         }
      }

      public String toString()
      {
         return x + "," + y + " " + w + "x" + h;
      }

      /**
       * Half-open test: the left and top edges are inside, the right and bottom edges are not;
       * with x=10 and w=5, px 10 is inside and px 15 is outside.
       */
      boolean contains( double px, double py )
      {
         return px >= x && px < x + w && py >= y && py < y + h;
      }

      /**
       * Moves the origin so the anchor point named by the alignment falls on the old (x,y);
       * CENTER_BOTTOM with x=100, y=50, w=40, h=20 gives x=80, y=30, and alignments not listed
       * leave the box unchanged.
       */
      void align( Shape.Alignment alignment )
      {
         switch (alignment)
         {
            case CENTER:
               x -= w / 2.0;
               y -= h / 2.0;
               break;

            case CENTER_TOP:
               x -= w / 2.0;
               break;

            case CENTER_BOTTOM:
               x -= w / 2.0;
               y -= h;
               break;

            case LEFT_BOTTOM:
               y -= h;
               break;

            case RIGHT_TOP:
               x -= w;
               break;

            case RIGHT_BOTTOM:
               x -= w;
               y -= h;
               break;

            default:
               break;
         }
      }
   }

   /**
    * Created by the subclass; getViewWidth and getViewHeight read the size of its parent element.
    */
   protected Widget root = null;

   /** Current extent of the viewport (equivalent to viewBox in SVG) */
   protected CoordBox viewport;

   /** Coordinate space */
   protected CoordBox space;

   protected Timer updateTimer;

   protected void cancelUpdate()
   {
      if (updateTimer != null)
         updateTimer.cancel();
   }

   /**
    * Each call asks for its own animation frame, so update() runs on the next frame rather than at
    * once.
    */
   protected void scheduleUpdate( )
   {
      AnimationScheduler.get().requestAnimationFrame(new AnimationScheduler.AnimationCallback()
      {
         @Override
         public void execute(double timestamp)
         {
            update();
         }
      });
   }

   @Override
   public void onUpdate( Shape shape, EnumSet<Shape.Update> update )
   {
      scheduleUpdate();
   }

   /**
    * Pins the element to the parent's top-left corner and stretches it to 100% of the parent's
    * width and height.
    */
   protected void fillParent( Style style )
   {
      style.setPosition(Style.Position.ABSOLUTE);
      style.setLeft(0.0, Style.Unit.PX);
      style.setTop(0.0, Style.Unit.PX);
      style.setWidth(100.0, Style.Unit.PCT);
      style.setHeight(100.0, Style.Unit.PCT);
   }

   @Override
   public CoordPoint toView( CoordPoint p )
   {
      // Linear map from coordinate units to view pixels; with a viewport at x=0 that is 1000 units
      // wide and a 500 px view, x=200 maps to 100 px.
      return new CoordPoint((p.getX() - viewport.getX())*getViewWidth()/viewport.getWidth(), (p.getY() - viewport.getY())*getViewHeight()/viewport.getHeight());
   }

   @Override
   public CoordPoint toCoord( CoordPoint p )
   {
      // Inverse of toView: view pixel 100 in the same setup maps back to coordinate x=200.
      return new CoordPoint(p.getX()*viewport.getWidth()/getViewWidth() + viewport.getX(), p.getY()*viewport.getHeight()/getViewHeight() + viewport.getY());
   }

   @Override
   public void setCoordSpace( CoordBox space )
   {
      // Stores a new CoordBox built from the argument, not the caller's instance.
      this.space = new CoordBox(space);
   }

   @Override
   public CoordBox getCoordSpace()
   {
      // Returns the stored instance itself, so changes made by the caller affect this display.
      return space;
   }

   @Override
   public CoordBox getViewport()
   {
      return viewport;
   }
   
   @Override
   public void setViewport( CoordBox viewport )
   {
      // Stores a new box and schedules a redraw so the new extent takes effect on the next frame.
      this.viewport = new CoordBox(viewport);
      scheduleUpdate();
   }

   @Override
   public void pan( int deltaX, int deltaY )
   {
      // NOP : to be implemented by sub-classes
   }

   @Override
   public void zoom( CoordPoint center, double factor )
   {
      // NOP : to be implemented by sub-classes
   }

   protected int getViewWidth()
   {
      // Pixel size of the root's parent element; it is 0 while that element is not laid out.
      return root.getElement().getParentElement().getOffsetWidth();
   } 

   protected int getViewHeight()
   {
      return root.getElement().getParentElement().getOffsetHeight();
   } 

   /**
    * Returning null means image export is not available at this level; subclasses override it.
    */
   @Override
   public String toImageURL( CoordBox viewport, int width, int height, String imageType )
   {
      // Default action : return null
      return null;
   }

}
