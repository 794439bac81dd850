/*
 * Draws shapes onto an HTML canvas in two layers: an off-screen canvas holds the background fill
 * and ground shapes, and sometimes the non-scalable overlays too. Each frame copies it onto the
 * on-screen canvas, then draws overlays on top. add() sorts each shape into ground, overlay and
 * draft sets. Each change sets one of three dirty flags, and update() uses them to pick the
 * cheapest redraw path. setViewport() drafts a pan or zoom by shifting and scaling the cached
 * off-screen image until the next update(). toImageURL() renders every shape for any viewport into
 * a separate canvas.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.LineShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.shared.CoordBox;

import java.util.EnumSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

public class CanvasGraphics extends AbstractCanvasGraphics
{
   private static Logger logger = Logger.getLogger( CanvasGraphics.class.getName() );

   protected Canvas onScreen;
   protected Canvas offScreen;

   // Background colour, kept here for re-rendering
   private String bkgColor;
   /**
    * Counter handed out as each shape's insert index; it only grows, one step per inserted shape.
    */
   private int shapeCount;
   
   /**
    * True from the first drafted viewport change until the next update(), so that later drafts
    * stay relative to the same cached image.
    */
   private boolean panningOrZooming = false;
   /**
    * Viewport as it was when the current pan or zoom began; the draft offset and scale are
    * measured from it.
    */
   private CoordBox draggable;
   
   private boolean dirtyGround = true;
   private boolean dirtyScalableOverlays = true;
   private boolean dirtyFixedOverlays = true;
   /**
    * True once non-scalable overlays have been painted into offScreen, so offScreen then holds
    * stale copies if those overlays change.
    */
   private boolean fixedOverlaysGrounded = false;

   protected SortedSet<Shape> htmlSet = new TreeSet<Shape>();
   protected SortedSet<Shape> draftSet = new TreeSet<Shape>();// Shapes to re-render during scale/scroll
   protected SortedSet<Shape> groundSet = new TreeSet<Shape>();// Background
   protected SortedSet<Shape> overlaySet = new TreeSet<Shape>();// Scale and/or scroll depending on flag
   
   /**
    * Reports only the ground flag; overlay-only changes are not counted.
    */
   public boolean isDirty() { return dirtyGround; }
   
   @Override
   public Widget asWidget()
   {
      // Built once on first call and cached; later calls return the same widget.
      if( root != null ) return root;
      logger.fine( "Creating root element for Graphics implementation " + getClass() );
      // Here we assume that the HTML Canvas is supported.
      onScreen = Canvas.createIfSupported();
      fillParent( onScreen.getCanvasElement().getStyle() );
      root = onScreen;
      return root;
   }
   
   @Override
   public void add( Shape shape )
   {
      // A shape may belong to only one display; insert() sets the display, so adding it twice
      // trips this.
      assert shape.getDisplay() == null;
      insert( shape );
      setDirty( shape );
      scheduleUpdate();
   }
   
   // Renders a single shape, applying the viewport transformation to scalable shapes
   protected void renderShape( Shape shape, Context2d context, boolean draft )
   {
      // Invisible shapes return before save(), so no save/restore pair is left unbalanced.
      if( !shape.isVisible() ) return;
      
      // save/restore keeps each shape's transform and styles from leaking into the next shape.
      context.save();
      
      if( shape.isScalable() ) setupTransformation( context );
      
      if( shape instanceof LineShape ) renderLines( (LineShape)shape, context, draft );
      else if( shape instanceof PolyShape ) renderPolygons( (PolyShape)shape, context, draft );
      else if( shape instanceof CircleShape ) renderCircle( (CircleShape)shape, context, draft );
      else if( shape instanceof Particles ) renderParticles( (Particles)shape, context, draft );
      else if( shape instanceof ImageShape ) renderImage( (ImageShape)shape, context, draft );
      else if( shape instanceof TextShape ) renderText( (TextShape)shape, context, draft );
      else logger.severe( "Unknown shape " + shape );

      // Update flags are cleared only for attached shapes.
      if( shape.isAttached() ) shape.clearUpdates();
      context.restore();
   }   
   
   @Override
   protected void scheduleUpdate()
   {
      super.scheduleUpdate();
   }

   @Override
   public void onUpdate( Shape updated, EnumSet<Shape.Update> types )
   {
      super.onUpdate( updated, types );
      setDirty( updated );
   }
   
   @Override
   protected int getViewHeight()
   {
      return super.getViewHeight();
   }
   
   @Override
   protected int getViewWidth()
   {
      return super.getViewWidth();
   }
   
   @Override
   public void update()
   {
      // Nothing can be drawn until a viewport exists.
      if( viewport == null ) return;

      // Any update ends draft mode, so the next setViewport captures a fresh starting viewport.
      draggable = null;
      panningOrZooming = false;
      
      QuadtreeFactory.clear();
      QuadtreeFactory.clearLastVisible();
      
      // The quadtree is still cleared above even when nothing is redrawn.
      if( !dirtyGround && !dirtyScalableOverlays && !dirtyFixedOverlays ) return;

      int w = getViewWidth();
      int h = getViewHeight();

      if( offScreen == null ) offScreen = Canvas.createIfSupported();

      // Setting the coordinate space blanks a canvas, so both canvases are resized together and
      // the ground must be rebuilt.
      if( onScreen.getCanvasElement().getWidth() != w ||
            onScreen.getCanvasElement().getHeight() != h )
      {
         onScreen.setCoordinateSpaceWidth( w );
         onScreen.setCoordinateSpaceHeight( h );
         
         offScreen.setCoordinateSpaceWidth( w );// THIS, alone, blanks the canvas
         offScreen.setCoordinateSpaceHeight( h );
         offScreen.setSize( w + "px", h + "px" );
         
         dirtyGround = true;
      }
      
      // Keep the off-screen buffer the same size as the view
      if( offScreen.getCanvasElement().getWidth() != w ||
            offScreen.getCanvasElement().getHeight() != h )
      {
         offScreen.setCoordinateSpaceWidth( w );// THIS, alone, blanks the canvas
         offScreen.setCoordinateSpaceHeight( h );
         dirtyGround = true;
      }

      // Full rebuild. It also runs when baked-in fixed overlays change, because their old pixels
      // sit inside offScreen and only a fresh fill removes them.
      if( dirtyGround || ( fixedOverlaysGrounded && dirtyFixedOverlays ) )
      {
         logger.info( "Rendering from the ground" );
      
         fixedOverlaysGrounded = false;
         
         clear( offScreen.getContext2d() );
         fillBackground( offScreen.getContext2d() );
         for( Shape shape : groundSet ) renderShape( shape, offScreen.getContext2d(), false );

         // fillBackground covers the whole buffer, so this copy overwrites everything previously
         // on screen.
         onScreen.getContext2d().drawImage( offScreen.getCanvasElement(), 0, 0 );

         for( Shape shape : overlaySet ) renderShape( shape, onScreen.getContext2d(), false );
      }
      else if( dirtyFixedOverlays )
      {
         logger.info( "Rendering all overlays" );

         // The grounded case always takes the first branch.
         assert !fixedOverlaysGrounded;
         onScreen.getContext2d().drawImage( offScreen.getCanvasElement(), 0, 0 );
         for( Shape overlay : overlaySet ) renderShape( overlay, onScreen.getContext2d(), false );
      }
      else
      {
         // Only scalable overlays changed; from here on each such update redraws just those.
         logger.info( "Rendering scalable overlays" );
         
         // Non-scalable overlays are rendered to offscreen to allow them to be passed-
         // through via a 1:1 rectangular image.
         if( !fixedOverlaysGrounded )
         {
            for( Shape overlay : overlaySet ) 
            { if( !overlay.isScalable() ) renderShape( overlay, offScreen.getContext2d(), false ); }
            fixedOverlaysGrounded = true;
         }
         
         onScreen.getContext2d().drawImage( offScreen.getCanvasElement(), 0, 0 );
         for( Shape overlay : overlaySet ) 
         { if( overlay.isScalable() ) renderShape( overlay, onScreen.getContext2d(), false ); }
      }

      // Every path has redrawn all that was dirty, so all three flags reset.
      dirtyScalableOverlays = false;
      dirtyFixedOverlays = false;
      dirtyGround = false;
   }
   
   /**
    * Drafts a pan or zoom by drawing the previous off-screen image shifted and scaled
    * on-screen, then schedules a full update.
    */
   @Override
   public void setViewport( CoordBox viewport )
   {
      // An unchanged viewport causes no redraw.
      if( viewport.equals( this.viewport ) ) return;

      // With no buffer or no previous view there is no image to shift, so the new viewport is
      // simply stored.
      if( offScreen == null || this.viewport == null )
      {
         super.setViewport( viewport );
      }
      else
      {
         // The pending update is dropped so this draft frame is not painted over at once; a new
         // one is scheduled at the end.
         cancelUpdate();
         
         QuadtreeFactory.clear();
         
         // Only the first draft step records the start viewport; later steps keep measuring from
         // it.
         if( !panningOrZooming ) draggable = new CoordBox( this.viewport );
         super.setViewport( viewport );
         onScreen.getContext2d().save();
   
         int w = getViewWidth();
         int h = getViewHeight();

         // Scale from start view to new view, e.g. a start width of 100 and a new width of 50
         // gives sx = 2, drawing the image at twice its size.
         double sx = draggable.getWidth() / viewport.getWidth();
         double sy = draggable.getHeight() / viewport.getHeight();
         final boolean noscale = sx == 1 && sy == 1;
   
         // Pixel offset, e.g. start x 10, new x 20, view width 800 and viewport width 100 give dx
         // = (10 - 20) * 800 / 100 = -80, shifting the image 80 pixels left.
         double dx = ( draggable.getX() - viewport.getX() ) * getViewWidth() / viewport.getWidth();
         double dy = ( draggable.getY() - viewport.getY() ) * getViewHeight() / viewport.getHeight();

         // On the first step, overlays are painted into offScreen so the shifted image carries
         // them. When zooming, fixed overlays are left out because they must not scale; they are
         // drawn separately further down.
         if( !panningOrZooming )
         {
            panningOrZooming = true;
            
            for( Shape overlay : overlaySet )
            {
               if( noscale || overlay.isScalable() ) renderShape( overlay, offScreen.getContext2d(), true );
            }
         }
         
         // Move offscreen to onscreen
         onScreen.getContext2d().drawImage( offScreen.getCanvasElement(), dx, dy, w * sx, h * sy );

         // clipForDraft sets the clip that bounds both the clear and the draft redraw below, and
         // returns whether that redraw happens.
         onScreen.getContext2d().save();
         // Re-render draft shapes within the region left uncovered by the moved image
         if( clipForDraft( onScreen.getContext2d(), dx, dy, w * sx, h * sy ) )
         {
            clear( onScreen.getContext2d() );
            for( Shape draftable : draftSet ) renderShape( draftable, onScreen.getContext2d(), true );
         }
         onScreen.getContext2d().restore();// Immediate restore needed for fixed overlays
         
         // When zooming, fixed overlays are drawn at their own unscaled place over the scaled
         // image.
         if( !noscale )
            for( Shape overlay : overlaySet ) if( !overlay.isScalable() ) 
            { renderShape( overlay, onScreen.getContext2d(), true ); }
         onScreen.getContext2d().restore();
         
         // offScreen now holds draft overlays, so the next update must rebuild it from the ground.
         dirtyGround = true;
         scheduleUpdate();
      }
   }
   
   protected void fillBackground( Context2d context )
   {
      // Fills the whole canvas so the copied buffer is opaque.
      context.setFillStyle( bkgColor );
      context.fillRect(0, 0, context.getCanvas().getWidth(), context.getCanvas().getHeight());
   }
   
   @Override
   public void setBackgroundColor( Integer color )
   {
      // A null colour is ignored and the previous colour stays.
      if( color != null )
      {
         bkgColor = GraphicsUtils.toCssRgb( color );
         // The element's CSS background also shows this colour.
         onScreen.getCanvasElement().getStyle().setBackgroundColor( bkgColor );
         dirtyGround = true;
         scheduleUpdate();
      }
   }
   
   /**
    * Maps a shape to the one flag that decides how much update() redraws.
    */
   private void setDirty( Shape shape )
   {
      if( shape.isOverlay() )
      {
         if( shape.isScalable() ) dirtyScalableOverlays = true;
         else dirtyFixedOverlays = true;
      }
      else dirtyGround = true;
   }

   @Override
   public void onResize()
   {
      super.onResize();
      // A resize may change the view size, so the ground is rebuilt.
      dirtyGround = true;
   }
   
   private void insert( Shape shape )
   {
      // The index is assigned before the shape enters the sorted sets.
      shape.setInsertIndex( shapeCount++ );
      if( shape.isOverlay() ) overlaySet.add( shape ); else groundSet.add( shape );
      // Draft shapes are also kept in the set of their layer, so they render in normal frames too.
      if( shape.isDraft() ) draftSet.add( shape );
      shape.setDisplay( this );
   }
   
   private void markTextUpdatedForCollisionDetection()
   {
      // Only attached ground text shapes are flagged, each with a POSITION update.
      for( Shape updated : groundSet )
         if( updated.isAttached() && updated instanceof TextShape )
            updated.setUpdated( EnumSet.of( Shape.Update.POSITION ) );
   }
   
   /**
    * Renders all shapes for the given viewport into a new canvas.
    * @param viewport
    * @param width
    * @param height
    * @param mimeType
    * @return the canvas content as a data URL
    */
   @Override
   public String toImageURL( CoordBox viewport, int width, int height, String mimeType )
   {
      markTextUpdatedForCollisionDetection();// Need this to prime the collision detection
      QuadtreeFactory.clear();
      
      Canvas canvas = Canvas.createIfSupported();
      
      canvas.setSize( width + "px", height + "px" );
      canvas.setCoordinateSpaceWidth( width );
      canvas.setCoordinateSpaceHeight( height );
      clear( canvas.getContext2d() );
      
      // The export viewport is swapped in for rendering; finally puts the live one back even if
      // drawing throws.
      CoordBox savedVP = this.viewport;
      this.viewport = viewport;
      try
      {
         fillBackground( canvas.getContext2d() );
         // The export skips the off-screen cache and draws every shape straight onto its own
         // canvas.
         for( Shape savePlot : groundSet ) 
            renderShape( savePlot, canvas.getContext2d(), false );
         for( Shape saveOverlay : overlaySet ) 
            renderShape( saveOverlay, canvas.getContext2d(), false );
         return canvas.toDataUrl( mimeType );
      }
      finally
      {
         this.viewport = savedVP;
      }
   }
}
