/*
 * Draws shapes as SVG elements inside a GWT AbsolutePanel, built lazily by asWidget, which every
 * other method needs first because they write to the svg, defs and group elements it creates. add
 * and update call renderShape to create a shape's element and store it as the shape's data, then
 * call updateShape to write the geometry selected by the shape's update flags. The shapes list is
 * kept sorted, and place inserts each element into the group in that order. Fixed-size text,
 * images and non-scaling strokes are tracked in lists, and setViewport and onResize recompute
 * their scale or width from the current viewport and view size.
 */
package com.selririx.themescape.client.graphics;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.Style.Visibility;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.Shape.Update;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.logging.Logger;

public class SvgGraphics extends AbstractGraphics
{
    private static Logger logger = Logger.getLogger(SvgGraphics.class.getName());
    
    protected static final String SVG_XMLNS = "http://www.w3.org/2000/svg";
    protected static final String XLINK_XMLNS = "http://www.w3.org/1999/xlink";
    protected static final String XHTML_XMLNS = "http://www.w3.org/1999/xhtml";
    
    /**
     * JavaScript overlay for the object returned by the DOM getBBox call; its getters read its x,
     * y, width and height fields.
     */
    static class SVGRect extends JavaScriptObject
    {
        protected SVGRect() {}
        final native double getX() /*-{ return this.x; }-*/;
        final native double getY() /*-{ return this.y; }-*/;
        final native double getWidth() /*-{ return this.width; }-*/;
        final native double getHeight() /*-{ return this.height; }-*/;
    }
    
    /**
     * Set by asWidget; it receives the viewBox, the background colour and, as a style container,
     * the defs and group children.
     */
    protected Element svgElement = null;    // root svg element (use for getting elements back)
    /**
     * Holds one element per rendered shape, kept in the same order as the shapes list.
     */
    protected Element groupElement = null;
    /**
     * Holds the shared ellipse templates that particle use elements point at.
     */
    protected Element defsElement = null;
    /**
     * Kept sorted by the shapes' own compareTo order through insert.
     */
    protected ArrayList<Shape> shapes = new ArrayList<>();
    /**
     * Last scale written to the unscalables; resetUnscalables writes new transforms only when the
     * computed scale differs.
     */
    protected double scaleX = 1;
    protected double scaleY = 1;
    /**
     * Image and text elements whose scale transform undoes the viewBox stretch, so they keep a
     * fixed pixel size.
     */
    protected ArrayList<Element> unscalables = new ArrayList<>();
    /**
     * Elements whose percentage stroke-width is recomputed by onResize from the pixel width kept
     * in their sw attribute.
     */
    protected ArrayList<Element> unscalableStrokes = new ArrayList<>();

    protected static native Element createElementNS(String namespace, String qualifiedName) /*-{
        return $doc.createElementNS(namespace, qualifiedName);
    }-*/;

    protected static native void setAttributeNS(Element elem, String namespace, String qualifiedName, String value) /*-{
        elem.setAttributeNS(namespace, qualifiedName, value);
    }-*/;

    protected static native SVGRect getBBox(Element elem) /*-{
        return elem.getBBox();
    }-*/;
    
    /**
     * Builds the panel and SVG tree only once and returns the same root on later calls. The svg
     * covers the whole panel, and preserveAspectRatio none lets the viewBox stretch each axis
     * separately, which is why x and y scales are handled apart everywhere else.
     */
    @Override
    public Widget asWidget() {
        if (root != null)
            return root;
            
        logger.fine("Creating root element for Graphics implementation "+getClass());
        
        // Create root element which will host SVG, and map elements onto
        root = new AbsolutePanel();
        root.getElement().setAttribute("align", "left");
        
        // Create SVG root element
        svgElement = createElementNS(SVG_XMLNS, "svg");
        svgElement.getStyle().setPosition(Style.Position.ABSOLUTE);
        svgElement.getStyle().setTop(0, Unit.PX);
        svgElement.getStyle().setLeft(0, Unit.PX);
        svgElement.getStyle().setHeight(100, Unit.PCT);
        svgElement.getStyle().setWidth(100, Unit.PCT);
        svgElement.setAttribute("preserveAspectRatio", "none");
        defsElement = createElementNS(SVG_XMLNS, "defs");
        svgElement.appendChild(defsElement);
        groupElement = createElementNS(SVG_XMLNS, "g");
        groupElement.setAttribute("transform", "none");
        
        root.getElement().appendChild(svgElement);
        svgElement.appendChild(groupElement);
        
        return root;
    }
    
    /**
     * Hit test: the model point goes through toView and is shifted by the root's absolute page
     * offset, then checked against the element's bounds, whose width and height are replaced by
     * getBBox. Unrendered shapes and shapes with no element give false.
     */
    @Override
    public boolean coordWithinBounds(Shape shape, int x, int y) {
        if (!shape.isAttached()) {
            return false;
        }
        
        Element elem = (Element)shape.getData();
        if (elem == null) {
            return false;
        }
        else if (!shape.isScalable()) {
            elem = elem.getFirstChildElement();
        }
        
        // Convert to view coordinates and adjust for absolute top/left of the root 
        CoordPoint coord = new CoordPoint(x, y);
        CoordPoint viewPt = toView(coord);
        double vx = viewPt.getX() + root.getAbsoluteLeft();
        double vy = viewPt.getY() + root.getAbsoluteTop();
        
        Bounds b = new Bounds(elem, true);
        SVGRect bbox = getBBox(elem);
        b.w = bbox.getWidth();
        b.h = bbox.getHeight();
        return b.contains(vx, vy);
    }
    
    /**
     * A shape may belong to one display only, as the assertion checks. A shape with no geometry
     * yet stays unattached, and insert still adds it to the list so update can render it later.
     */
    @Override
    public void add(Shape shape) {
        assert(shape.getDisplay() == null);
        
        renderShape(shape);
        
        // renderShape has already called updateShape and cleared the flags when the shape was
        // updated, so this call only writes what is still pending.
        if (shape.isAttached()) {
            updateShape(shape);
        }
        
        insert(shape);
    }
    
    /**
     * Called each frame or after changes. It retries rendering for shapes that had no geometry and
     * writes flagged changes for the rest.
     */
    @Override
    public void update() {
        for (Shape shape : shapes) {
            // Shapes added before they had any geometry are rendered and placed now.
            if (!shape.isAttached()) {
                renderShape(shape);
                place(shape);
            }
            if (shape.isAttached() && shape.isUpdated()) {
                updateShape(shape);
                shape.clearUpdates();
            }
        }
    }
    
    /**
     * The scale is model units per view pixel, per axis. With a viewport 1600 wide and a view 800
     * wide, sx is 2, so a 32-unit image drawn under scale(2) covers 64 model units, which the
     * viewBox maps back to 32 pixels. Before any viewport is set it does nothing.
     */
    private void resetUnscalables() {
        if (viewport == null) {
            return;
        }
        
        double sx = viewport.getWidth() / getViewWidth();
        double sy = viewport.getHeight() / getViewHeight();
        if (sx != scaleX || sy != scaleY) {
            for (Element elem : unscalables) {
                elem.setAttribute("transform", "scale(" + sx + " " + sy + ")");
            }

            scaleX = sx;
            scaleY = sy;
        }
    }
    
    @Override
    public void setViewport(CoordBox viewport) {
        // The viewBox maps the model box onto the whole svg, so the fixed-size elements must be
        // rescaled afterwards.
        super.setViewport(viewport);
        svgElement.setAttribute("viewBox", viewport.getX() + " " + viewport.getY() +
                " " + viewport.getWidth() + " " + viewport.getHeight());
        resetUnscalables();
    }

    @Override
    public void setBackgroundColor(Integer color) {
        if (color != null) {
            String cssColor = GraphicsUtils.toCssRgb(color);
            svgElement.getStyle().setBackgroundColor(cssColor);
        }
    }

    /**
     * The display is set before the search so the shape is fully wired before place runs.
     * binarySearch returns -(insertionPoint) - 1 when there is no equal element, so -3 becomes
     * index 2. When an equal element is found, the new shape goes in front of it.
     */
    private void insert(Shape shape) {
        shape.setDisplay(this);
        int pos = Collections.binarySearch(shapes, shape);
        if (pos < 0) {
            pos = -pos - 1;
        }
        shapes.add(pos, shape);
        // The DOM position follows the list position, so the list must be updated first.
        place(shape);
    }

    /**
     * For z-index, the element goes before the element of the next rendered shape in the list. A
     * shape not rendered yet has no element and is placed by update once it is.
     */
    private void place(Shape shape) {
        // For example, with shapes A, B, C, where B has no element yet, placing A inserts it
        // before C's element; with no later element it is appended at the end of the group.
        Element elem = (Element)shape.getData();
        if (elem == null) {
            return;
        }
        for (int i = shapes.indexOf(shape) + 1; i < shapes.size(); i++) {
            Element beforeElem = (Element)shapes.get(i).getData();
            if (beforeElem != null) {
                groupElement.insertBefore(elem, beforeElem);
                return;
            }
        }
        groupElement.appendChild(elem);
    }
    
    /**
     * Each render method creates the element and marks the shape attached only when it has
     * geometry. Unknown types are logged and get no element. A shape already flagged as updated
     * gets its geometry written right away.
     */
    public void renderShape(Shape shape) {
        if (shape instanceof PolyShape) {
            renderPolygons((PolyShape)shape);
        }
        else if (shape instanceof CircleShape) {
            renderCircle((CircleShape)shape);
        }
        else if (shape instanceof Particles) {
            renderParticles((Particles)shape);
        }
        else if (shape instanceof ImageShape) {
            renderImage((ImageShape)shape);
        }
        else if (shape instanceof TextShape) {
            renderText((TextShape)shape);
        }
        else {
            logger.severe("Unknown shape " + shape);
        }
        
        if (shape.isAttached() && shape.isUpdated()) {
            updateShape(shape);
        }
    }

    /**
     * Geometry is rewritten only for DATA or POSITION flags. Visibility and fill go on the shape's
     * data element, which for non-scalable shapes is the wrapper g, so they affect its whole
     * content. The flags are cleared at the end, so a repeated call with no new changes does
     * nothing.
     */
    public void updateShape(Shape shape) {
        assert(shape.isAttached());
        EnumSet<Update> updates = shape.getUpdateSet();
        
        if (updates.contains(Update.DATA) ||
            updates.contains(Update.POSITION)) {

            if (shape instanceof PolyShape) {
                updatePolygons((PolyShape)shape);
            }
            else if (shape instanceof CircleShape) {
                updateCircle((CircleShape)shape);
            }
            else if (shape instanceof Particles) {
                updateParticles((Particles)shape);
            }
            else if (shape instanceof ImageShape) {
                updateImage((ImageShape)shape);
            }
            else if (shape instanceof TextShape) {
                updateText((TextShape)shape);
            }
            else {
                logger.severe("Unknown shape " + shape);
            }
        }
        
        // A particles shape's fill is set here on its group of use elements.
        if (updates.contains(Update.VISIBILITY) || updates.contains(Update.FILLED_STROKED))
        {
            Element elem = (Element)shape.getData();
            if (elem != null) {
                if (updates.contains(Update.VISIBILITY)) {
                    elem.getStyle().setVisibility(shape.isVisible() ? Visibility.VISIBLE : Visibility.HIDDEN);
                }
                if (updates.contains(Update.FILLED_STROKED)) {
                    elem.setAttribute("fill",
                            (shape.isFilled() && shape.getFillColor() != null) ?
                            GraphicsUtils.toCssRgb(shape.getFillColor()) : "none");
                    // TODO: stroke, stroke-width, stroke-alpha
                }
            }
        }
        
        shape.clearUpdates();
    }
    
    /**
     * Writes the d attribute only. Fill and stroke are set at render time. With inverse fill the
     * path is wrapped by drawInverseBox.
     */
    protected void updatePolygons(PolyShape p) {
        Element elem = (Element)p.getData();
        assert(elem != null);
        
        String path = renderPolygonPath(p.getCoords());
        if (p.isInverseFill()) {
            path = drawInverseBox(path);
        }
        elem.setAttribute("d", path);
    }
    
    /**
     * Null coordinates leave the shape unrendered and unattached, so update tries again on a later
     * pass.
     */
    protected void renderPolygons(PolyShape p) {
        if (p.getCoords() == null) {
            return;
        }
        
        Integer fillColor = p.getFillColor();
        Element shapeElement = createElementNS(SVG_XMLNS, "path");
        p.setData(shapeElement);

        // Add base path with all sub polygons
        shapeElement.setId("shape" + p.getId());
        if (!p.isVisible()) {
            shapeElement.getStyle().setVisibility(Visibility.HIDDEN);
        }
        if (fillColor != null) {
            shapeElement.setAttribute("fill", GraphicsUtils.toCssRgb(fillColor));
            float fillAlpha = GraphicsUtils.toAlpha(fillColor);
            if (fillAlpha != 1.0f) {
                shapeElement.setAttribute("fill-opacity", fillAlpha+"");
            }
        }
        else {
            shapeElement.setAttribute("fill", "none");
        }
        // A stroke is drawn only when both a width and a colour are set; otherwise stroke is none.
        if (p.getStrokeWidth() != 0 && p.getStrokeColor() != null) {
            shapeElement.setAttribute("stroke", GraphicsUtils.toCssRgb(p.getStrokeColor()));
            float strokeAlpha = (p.getStrokeColor() != null) ? GraphicsUtils.toAlpha(p.getStrokeColor()) : 1.0f;
            if (strokeAlpha != 1.0f) {
                shapeElement.setAttribute("stroke-opacity", strokeAlpha+"");
            }
            // non-scaling-stroke keeps the width in screen pixels. Without it the width is given
            // as a percentage of the view and refreshed by onResize.
            if (supportsVectorEffects()) {
                shapeElement.setAttribute("vector-effect", "non-scaling-stroke");
                shapeElement.setAttribute("stroke-width", p.getStrokeWidth()+"");
            }
            else {
                // For example, stroke width 2 in an 800x600 view gives 0.25 and about 0.333, so
                // the smaller value gives 0.25%; sw keeps the 2 for onResize.
                float xwPct = 100.0f * p.getStrokeWidth() / getViewWidth();
                float ywPct = 100.0f * p.getStrokeWidth() / getViewHeight();
                float sw = Math.min(xwPct, ywPct);
                shapeElement.setAttribute("stroke-width", sw + "%");
                shapeElement.setAttribute("sw", p.getStrokeWidth() + "");
                unscalableStrokes.add(shapeElement);
            }
        }
        else {
            shapeElement.setAttribute("stroke", "none");
        }
        
        p.setAttached(true);
    }
    
    /**
     * Draws the circle as an SVG path so inverse fill can reuse drawInverseBox. It starts at (x, y
     * + radius) and draws a large arc to a point one unit to the right, which closes almost a full
     * circle. With x=5, y=5 and radius 3 the path is M5,8 a3,3 0 1,1 1,0z.
     */
    protected void updateCircle(CircleShape c) {
        Element elem = (Element)c.getData();
        assert(elem != null);
        
        String path = "M" + c.getX() + "," + (c.getY() + c.getRadius())
                + " a" + c.getRadius() + "," + c.getRadius() + " 0 1,1 1,0z";
        if (c.isInverseFill()) {
            path = drawInverseBox(path);
        }
        elem.setAttribute("d", path);
    }

    /**
     * false when BrowserUtils reports the IE9-or-higher check as true. The stroke code then falls
     * back to percentage widths kept in unscalableStrokes.
     */
    private boolean supportsVectorEffects() {
        return !BrowserUtils.isIE9orHigher();
    }
    
    /**
     * A zero radius leaves the circle unrendered and unattached. Unlike polygons, any stroke
     * colour gives a stroke, whatever the width.
     */
    protected void renderCircle(CircleShape c)
    {
        if (c.getRadius() == 0) {
            return;
        }
        
        Element shapeElement = createElementNS(SVG_XMLNS, "path");
        c.setData(shapeElement);
        
        shapeElement.setId("shape" + c.getId());
        if (!c.isVisible()) {
            shapeElement.getStyle().setVisibility(Visibility.HIDDEN);
        }
        
        if (c.getFillColor() != null) {
            shapeElement.setAttribute("fill", GraphicsUtils.toCssRgb(c.getFillColor()));
            float fillAlpha = GraphicsUtils.toAlpha(c.getFillColor());
            if (fillAlpha != 1.0f) {
                shapeElement.setAttribute("fill-opacity", fillAlpha+"");
            }
        }
        else {
            shapeElement.setAttribute("fill", "none");
        }
        
        if (c.getStrokeColor() != null) {
            shapeElement.setAttribute("stroke", GraphicsUtils.toCssRgb(c.getStrokeColor()));
            float strokeAlpha = GraphicsUtils.toAlpha(c.getStrokeColor());
            if (strokeAlpha != 1.0f) {
                shapeElement.setAttribute("stroke-opacity", strokeAlpha+"");
            }
            if (supportsVectorEffects()) {
                shapeElement.setAttribute("vector-effect", "non-scaling-stroke");
                shapeElement.setAttribute("stroke-width", c.getStrokeWidth()+"");
            }
            else {
                float xwPct = 100.0f * c.getStrokeWidth() / getViewWidth();
                float ywPct = 100.0f * c.getStrokeWidth() / getViewHeight();
                float sw = Math.min(xwPct, ywPct);
                shapeElement.setAttribute("stroke-width", sw + "%");
                shapeElement.setAttribute("sw", c.getStrokeWidth() + "");
                unscalableStrokes.add(shapeElement);
            }
        }
        else {
            shapeElement.setAttribute("stroke", "none");
        }
        c.setAttached(true);
    }

    /**
     * getXY holds x,y pairs, one pair per particle. The group holds 2*count use elements: the
     * first count point at the stroke ellipse and the next count at the fill ellipse, both at the
     * same positions, so the fill is drawn over the stroke. Children are only added, never
     * removed, and those past 2*count are hidden.
     */
    protected void updateParticles(Particles p) {
        Element elem = (Element)p.getData();
        assert(elem != null);
        
        int[] xy = p.getXY();
        // Creates only the use elements missing beyond the current child count, so a group that
        // grew on an earlier update is reused.
        for (int i = elem.getChildCount(); i < 2*p.getCount(); i++) {
            Element use = createElementNS(SVG_XMLNS, "use");
            elem.appendChild(use);
        }
        int pos = 0;
        for (int i = 0; i < p.getCount(); i++) {
            Element use = (Element)elem.getChild(i);
            use.setAttribute("x", xy[pos++]+"");
            use.setAttribute("y", xy[pos++]+"");
            setAttributeNS(use, XLINK_XMLNS, "href", "#stroke" + p.getId());
            use.getStyle().clearVisibility();
        }
        pos = 0;
        // pos restarts at 0 because the fill copies reuse the same coordinate pairs as the stroke
        // copies.
        for (int i = p.getCount(); i < p.getCount()*2; i++) {
            Element use = (Element)elem.getChild(i);
            use.setAttribute("x", xy[pos++]+"");
            use.setAttribute("y", xy[pos++]+"");
            setAttributeNS(use, XLINK_XMLNS, "href", "#fill" + p.getId());
            use.getStyle().clearVisibility();
        }
        for (int i = 2*p.getCount(); i < elem.getChildCount(); i++) {
            Element item = (Element)elem.getChild(i);
            item.getStyle().setVisibility(Visibility.HIDDEN);
        }
        // The ellipses that the use elements point at take the current size, as onResize sizes them.
        NodeList<Element> nodeList = defsElement.getElementsByTagName("ellipse");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element part = nodeList.getItem(i);
            if (part.getId().equals("stroke" + p.getId()) || part.getId().equals("fill" + p.getId())) {
                part.setAttribute("sz", p.getSize()+"");
                // Radius is half the size, as a percentage of the view. With size 10 and view
                // width 800 this gives 0.625%, and sz lets onResize recompute it.
                part.setAttribute("rx", (100.0f * p.getSize() / getViewWidth() / 2)+"%");
                part.setAttribute("ry", (100.0f * p.getSize() / getViewHeight() / 2)+"%");
            }
        }
    }

    /**
     * Builds a group for the use elements and, in defs, one stroke-only and one fill-only ellipse
     * centred at 0,0. The ids stroke<id> and fill<id> are what the use hrefs point at. Null XY
     * leaves the shape unrendered and unattached.
     */
    protected void renderParticles(Particles p) {
        if (p.getXY() == null) {
            return;
        }

        Element partGroupElement = createElementNS(SVG_XMLNS, "g");
        partGroupElement.setAttribute("id", "shape" + p.getId());
        partGroupElement.setAttribute("transform", "none");
        if (!p.isVisible()) {
            partGroupElement.getStyle().setVisibility(Visibility.HIDDEN);
        }
        p.setData(partGroupElement);
        
        // For example, size 10 in an 800x600 view gives rx 0.625% and ry about 0.833%, so the
        // ellipse stays about 10 view pixels across on both axes.
        float rxPct = 100.0f * p.getSize() / getViewWidth() / 2;
        float ryPct = 100.0f * p.getSize() / getViewHeight() / 2;
        
        if (p.getStrokeColor() != null) {
            Element strokeOnlyElement = createElementNS(SVG_XMLNS, "ellipse");
            strokeOnlyElement.setAttribute("id", "stroke" + p.getId());
            strokeOnlyElement.setAttribute("cx", "0");
            strokeOnlyElement.setAttribute("cy", "0");
            strokeOnlyElement.setAttribute("rx", rxPct+"%");
            strokeOnlyElement.setAttribute("ry", ryPct+"%");
            strokeOnlyElement.setAttribute("sz", p.getSize()+"");
            strokeOnlyElement.setAttribute("fill", "none");
            strokeOnlyElement.setAttribute("stroke", GraphicsUtils.toCssRgb(p.getStrokeColor()));
            if (supportsVectorEffects()) {
                strokeOnlyElement.setAttribute("vector-effect", "non-scaling-stroke");
                strokeOnlyElement.setAttribute("stroke-width", p.getStrokeWidth()+"");
            }
            else {
                float xwPct = 100.0f * p.getStrokeWidth() / getViewWidth();
                float ywPct = 100.0f * p.getStrokeWidth() / getViewHeight();
                float sw = Math.min(xwPct, ywPct);
                strokeOnlyElement.setAttribute("stroke-width", sw + "%");
                strokeOnlyElement.setAttribute("sw", p.getStrokeWidth() + "");
                unscalableStrokes.add(strokeOnlyElement);
            }
            defsElement.appendChild(strokeOnlyElement);
        }
        
        if (p.getFillColor() != null) {
            Element fillOnlyElement = createElementNS(SVG_XMLNS, "ellipse");
            fillOnlyElement.setAttribute("id", "fill" + p.getId());
            fillOnlyElement.setAttribute("cx", "0");
            fillOnlyElement.setAttribute("cy", "0");
            fillOnlyElement.setAttribute("rx", rxPct+"%");
            fillOnlyElement.setAttribute("ry", ryPct+"%");
            fillOnlyElement.setAttribute("sz", p.getSize()+"");
            fillOnlyElement.setAttribute("fill", GraphicsUtils.toCssRgb(p.getFillColor()));
            fillOnlyElement.setAttribute("stroke", "none");
            float fillAlpha = GraphicsUtils.toAlpha(p.getFillColor());
            if (fillAlpha != 1.0) {
                fillOnlyElement.setAttribute("fill-opacity", fillAlpha+"");
            }
            defsElement.appendChild(fillOnlyElement);
        }
        
        p.setAttached(true);
    }
    
    /**
     * Only POSITION changes do anything here. A scalable image gets its model box in x, y, width
     * and height. A non-scalable one keeps its scaled size and only its wrapper g is translated,
     * since that wrapper is the shape's data.
     */
    protected void updateImage(ImageShape shape) {
        Element elem = (Element)shape.getData();
        assert(elem != null);

        if (shape.getUpdateSet().contains(Update.POSITION)) {
            if (shape.isScalable()) {
                elem.setAttribute("x", shape.getX() + "");
                elem.setAttribute("y", shape.getY() + "");
                elem.setAttribute("width", shape.getWidth() + "");
                elem.setAttribute("height", shape.getHeight() + "");
            }
            else {
                elem.setAttribute("transform",
                        "translate(" + shape.getX() + " " + shape.getY() + ")");
            }
        }
    }

    /**
     * A non-scalable image needs a viewport already set, because the scale is read from it
     * directly. Its position goes on the wrapper g in updateImage, while its own x and y only
     * carry the alignment offset.
     */
    protected void renderImage(ImageShape shape) {
        Element imageElement = createElementNS(SVG_XMLNS, "image");
        if (!shape.isScalable()) {
            // Fixed size regardless of viewport 
            // Position by offsetting to shape size, and aligning
            
            unscalables.add(imageElement);
            
            // Add group around element, so that we can support non-scalable
            // elements via a scale transform
            Element gElement = createElementNS(SVG_XMLNS, "g");
            double sx = viewport.getWidth() / getViewWidth();
            double sy = viewport.getHeight() / getViewHeight();
            imageElement.setAttribute("transform", "scale(" + sx + " " + sy + ")");
            
            // Resource images use the resource's pixel size in place of the shape's size, then
            // align shifts x and y around the origin according to the shape's alignment.
            Bounds b = new Bounds(0, 0, shape.getWidth(), shape.getHeight());
            if (shape instanceof ImageResourceShape) {
                ImageResourceShape rcShape = (ImageResourceShape)shape;
                b.w = rcShape.getResource().getWidth();
                b.h = rcShape.getResource().getHeight();
            }
            b.align(shape.getAlignment());
            
            imageElement.setAttribute("x", b.x+"");
            imageElement.setAttribute("y", b.y+"");
            imageElement.setAttribute("width", b.w+"");
            imageElement.setAttribute("height", b.h+"");
            
            gElement.appendChild(imageElement);
            shape.setData(gElement);
        }
        else {
            // Standard image shape
            shape.setData(imageElement);
        }

        // The id goes on the image itself, not on the wrapper.
        imageElement.setId("shape" + shape.getId());
        if (shape instanceof UrlImageShape) {
            UrlImageShape urlShape = (UrlImageShape)shape;
            setAttributeNS(imageElement, XLINK_XMLNS, "href", urlShape.getUrl());
        }
        else if (shape instanceof ImageResourceShape) {
            ImageResourceShape rcShape = (ImageResourceShape)shape; 
            String url = rcShape.getResource().getSafeUri().asString();            
            setAttributeNS(imageElement, XLINK_XMLNS, "href", url);
        }
        if (!shape.isVisible()) {
            ((Element)shape.getData()).getStyle().setVisibility(Visibility.HIDDEN);
        }
        shape.setAttached(true);
    }
    
    /**
     * Text is always treated as non-scalable. The wrapper g carries the translate and the inner
     * text element carries the scale, so the element is registered in unscalables on its first
     * update, and contains keeps it from being added twice.
     */
    protected void updateText(TextShape text) {
        Element gElement = (Element)text.getData();
        assert(gElement != null);
        Element textElem = gElement.getFirstChildElement();
        assert(!text.isScalable());
        
        if (!unscalables.contains(textElem)) {
            unscalables.add(textElem);
        }

        if (text.getUpdateSet().contains(Update.POSITION)) {
            gElement.setAttribute("transform",
                    "translate(" + text.getX() + " " + text.getY() + ")");
        }

        if (text.getUpdateSet().contains(Update.DATA)) {
            // Clearing the inner HTML drops all earlier tspans, so each DATA update rebuilds every
            // line.
            textElem.setInnerHTML(""); // remove previous tspan
            
            int x = 0;
            int y = 0;
            
            // dominant-baseline middle puts each line's y at its vertical centre. With size 20 and
            // 3 lines: top alignments start at 10 (lines at 10, 30, 50), the bottom ones at 10 -
            // 60 = -50 (lines at -50, -30, -10), CENTER at -20 (lines at -20, 0, 20). Alignments
            // not listed leave y at 0.
            switch (text.getAlignment()) {
            case LEFT_TOP:
            case CENTER_TOP:
            case RIGHT_TOP:
                y += text.getSize()/2;
                break;
            case CENTER_BOTTOM:
            case RIGHT_BOTTOM:
                y += text.getSize()/2;
                y -= text.getLines().length*text.getSize();
                break;
            case CENTER:
                y -= (text.getLines().length-1)*text.getSize()/2;
                break;
            }
            
            for (String line : text.getLines()) {
                Element tspanElement = createElementNS(SVG_XMLNS, "tspan");
                tspanElement.setAttribute("x", x+"");
                tspanElement.setAttribute("y", y+"");
                tspanElement.setInnerText(line);
                textElem.appendChild(tspanElement);
                y += text.getSize();
            }
        }
    }
    
    /**
     * Creates the g and text pair but no tspans; lines are written by updateText on a DATA update.
     * Needs a viewport for the initial scale. Left alignments keep the default start anchor.
     */
    protected void renderText(TextShape text) {
        assert(!text.isScalable());

        Element gElement = createElementNS(SVG_XMLNS, "g");
        Element textElement = createElementNS(SVG_XMLNS, "text");
        gElement.appendChild(textElement);
        text.setData(gElement);
        textElement.setId("shape" + text.getId());
        if (!text.isVisible()) {
            gElement.getStyle().setVisibility(Visibility.HIDDEN);
        }
        
        double sx = viewport.getWidth() / getViewWidth();
        double sy = viewport.getHeight() / getViewHeight();
        textElement.setAttribute("transform", "scale(" + sx + " " + sy + ")");
        textElement.setAttribute("font-family", text.getFont());
        textElement.setAttribute("dominant-baseline", "middle");
        switch (text.getAlignment()) {
        case CENTER:
        case CENTER_TOP:
        case CENTER_BOTTOM:
            textElement.setAttribute("text-anchor", "middle");
            break;
        case RIGHT_TOP:
        case RIGHT_BOTTOM:
            textElement.setAttribute("text-anchor", "end");
            break;
        }
        textElement.setAttribute("font-size", text.getSize()+"");
        textElement.setAttribute("font-weight", text.getWeight()+"");
        textElement.setAttribute("fill", GraphicsUtils.toCssRgb(text.getFillColor()));
        float fillAlpha = GraphicsUtils.toAlpha(text.getFillColor());
        if (fillAlpha != 1.0f) {
            textElement.setAttribute("fill-opacity", fillAlpha+"");
        }

        text.setAttached(true);
    }

    @Override
    public void onResize() {
        // Rescale the non-scalable elements (text, non-scalable images)
        resetUnscalables();

        if (!SvgGraphics.this.supportsVectorEffects()) {
            // Update all stroke widths
            float xwPct = 100.0f / getViewWidth();
            float ywPct = 100.0f / getViewHeight();
            float sw = Math.min(xwPct, ywPct);
            for (Element elem : unscalableStrokes) {
                elem.setAttribute("stroke-width", (sw * Float.parseFloat(elem.getAttribute("sw"))) + "%");
            }
        }
        
        // Correct the particle symbols kept in defs
        NodeList<Element> nodeList = defsElement.getElementsByTagName("ellipse");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element part = nodeList.getItem(i);
            // Ellipses in defs store their particle size in sz; the radius is computed again in
            // the same way as renderParticles.
            String sz = part.getAttribute("sz");
            if (sz != null) {
                int size = Integer.parseInt(sz);
                float pwPct = 100.0f * size / getViewWidth() / 2;
                float phPct = 100.0f * size / getViewHeight() / 2;
                part.setAttribute("rx", pwPct+"%");
                part.setAttribute("ry", phPct+"%");
            }
        }
    }
    
    /**
     * Render a polygon into an SVG string
     * 
     * @param coords    Coordinates
     */
    protected String renderPolygonPath(int[][] coords) {
        JSOStack<String> pathStr = JSOStack.create();
        for (int[] c : coords) {
            if (c == null) {
                continue;
            }
            if (SMOOTH_POLYGONS) {
                drawBezierPolygon(c, pathStr, SMOOTH_ALPHA);
            }
            else {
                drawPolygon(c, pathStr);
            }
            pathStr.push("z");
        }
        return pathStr.join();
    }
    
    /**
     * c is a flat x,y array. After an absolute move, each point is written relative to the
     * previous point, and an Integer.MIN_VALUE entry ends the list early. For example
     * {0,0,10,0,10,10} gives " M0,0 l10,0 0,10 ".
     */
    protected void drawPolygon(int[] c, JSOStack<String> pathStr) {
        // Move to start point
        pathStr.push(" M"+c[0]+","+c[1]+" l");
        
        // Relative lines
        for (int i = 2; i < c.length && c[i] != Integer.MIN_VALUE; i+=2) {
            pathStr.push((c[i]-c[i-2]) + ",");
            pathStr.push((c[i+1]-c[i-1]) + " ");
        }
    }
    
    protected void drawBezierPolygon(int[] c, JSOStack<String> pathStr, double smoothAlpha) {
        // The result is read as groups of six values: two control points and an end point per
        // cubic segment. The path starts at the last point, which closes the loop. Each segment is
        // relative to the previous end point and rounded to whole numbers.
        double[] xy = GraphicsUtils.computeBezierPolygon(c, smoothAlpha);
        double x = xy[xy.length-2];
        double y = xy[xy.length-1];
        pathStr.push(" M"+Math.round(x)+","+Math.round(y));

        // Cubic curve segments, relative to the previous end point
        for (int i = 0; i < xy.length && xy[i] != Integer.MIN_VALUE; i+=6) {
            pathStr.push("c" +
                   Math.round(xy[i+0] - x) + " " + Math.round(xy[i+1] - y) + " " + 
                   Math.round(xy[i+2] - x) + " " + Math.round(xy[i+3] - y) + " " + 
                   Math.round(xy[i+4] - x) + " " + Math.round(xy[i+5] - y));
            x = xy[i+4];
            y = xy[i+5];
        }
    }

    /**
     * Draws a closed rectangle from minus one to twice the space's size on each axis, then appends
     * the shape's path as further subpaths. For a space 100x50 the box runs from (-100,-50) to
     * (200,100).
     */
    private String drawInverseBox(String path)
    {
        JSOStack<String> pathStr = JSOStack.create();
        drawPolygon(new int[]{
                -space.getRoundedWidth(), -space.getRoundedHeight(),
                -space.getRoundedWidth(), 2*space.getRoundedHeight(),
                2*space.getRoundedWidth(), 2*space.getRoundedHeight(),
                2*space.getRoundedWidth(), -space.getRoundedHeight(),
                -space.getRoundedWidth(), -space.getRoundedHeight()}, pathStr);
        pathStr.push("z ");
        pathStr.push(path);
        return pathStr.join();
    }

    @Override
    public boolean isVectorBased() {
        return true;
    }
}
