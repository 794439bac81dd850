package com.selririx.themescape.client.graphics;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * SVG implementation of Graphics
 */
public class XmlSvgGraphics extends AbstractGraphics {

	private static Logger logger = Logger.getLogger(XmlSvgGraphics.class.getName());

	protected static final String SVG_XMLNS = "http://www.w3.org/2000/svg";
	protected static final String XLINK_XMLNS = "http://www.w3.org/1999/xlink";
	protected static final String XHTML_XMLNS = "http://www.w3.org/1999/xhtml";

	private ArrayList<Shape> shapes = new ArrayList<Shape>();
	private Integer bkgColor = null;
	private boolean dirty = false;
	private boolean detachedMode = false;

	public XmlSvgGraphics() {

	}

	public XmlSvgGraphics(Widget root) {
		// Supplying a root marks this instance detached. scheduleUpdate then never queues a
		// render, and update must not be called.
		this.root = root;
		this.detachedMode = true;
	}

	@Override
	public Widget asWidget() {
		// The panel is created lazily on the first request and reused afterwards.
		if (root != null) {
			return root;
		} else {
			logger.fine("Creating root element for Graphics implementation " + this.getClass());
			root = new AbsolutePanel();
			root.getElement().setAttribute("align", "left");
			return root;
		}
	}

	@Override
	public boolean coordWithinBounds(Shape shape, int x, int y) {
		return false;
	}

	@Override
	public void add(Shape shape) {
		insert(shape);
	}

	@Override
	protected void scheduleUpdate() {
		// Detached graphics are never rendered on their own
		if (!detachedMode) {
			super.scheduleUpdate();
		}
	}

	@Override
	public void onUpdate(Shape shape, EnumSet<Shape.Update> update) {
		dirty = true;
		super.onUpdate(shape, update);
	}

	/**
	 * Render everything
	 * 
	 * @param vmlbuf
	 */
	private void renderAll(JSOStack<String> vmlbuf, String width, String height) {
		vmlbuf.push("<svg xmlns='" + SVG_XMLNS + "'");
		vmlbuf.push(" xmlns:xlink='" + XLINK_XMLNS + "'");
		// With none, the viewBox stretches each axis independently to fill the panel. This is why
		// stroke and text scaling keep separate x and y factors.
		vmlbuf.push(" preserveAspectRatio='none'");

		vmlbuf.push(" width='" + width + "'");
		vmlbuf.push(" height='" + height + "'");
		vmlbuf.push(" viewBox='" + viewport.getX() + " " + viewport.getY() + " " + viewport.getWidth() + " "
				+ viewport.getHeight() + "'");
		vmlbuf.push(" style='position: absolute; top: 0px; left: 0px; height: " + height + "; width: " + width + ";");

		// Set background color
		if (bkgColor != null) {
			String cssColor = GraphicsUtils.toCssRgb(bkgColor);
			vmlbuf.push(" background-color: " + cssColor + ";");
		}
		vmlbuf.push("'>");

		vmlbuf.push("<g transform='none'>");

		// Render all shapes
		for (Shape shape : shapes) {
			if (shape.isVisible()) {
				renderShape(shape, vmlbuf);
				shape.clearUpdates();
			}
		}

		vmlbuf.push("</g>");
		vmlbuf.push("</svg>");

	}

	/**
	 * Render everything into the root element if anything changed
	 */
	@Override
	public void update() {
		// Graphics built around an external root are rendered only into other output, never by
		// update.
		assert (!detachedMode);

		// Only onUpdate and onResize set dirty, so an unchanged scene skips the whole DOM rebuild.
		// Nothing can be drawn before the first viewport is set.
		if (!dirty || viewport == null) {
			return;
		}

		// Clear quadTree map
		QuadtreeFactory.clear();

		JSOStack<String> vmlbuf = JSOStack.create();
		renderAll(vmlbuf, "100%", "100%");
		String svg = vmlbuf.join();

		// Render SVG DOM
		root.getElement().setInnerHTML(svg);

		// Inform shapes that their updates have been replayed
		for (Shape shape : shapes) {
			if (shape.isVisible()) {
				shape.clearUpdates();
			}
		}

		dirty = false;

	}

	/**
	 * Insert shape in proper Z order
	 * 
	 * @param shape
	 */
	private void insert(Shape shape) {

		// Register the shape with this Display
		shape.setDisplay(this);

		// Insert shape in proper Z order
		int pos = Collections.binarySearch(shapes, shape);
		if (pos < 0) {
			pos = -pos - 1;
		}
		shapes.add(pos, shape);
	}

	/**
	 * Render a Shape into the SVG buffer
	 * 
	 * @param shape
	 * @param vmlbuf
	 */
	private void renderShape(Shape shape, JSOStack<String> vmlbuf) {
		if (shape instanceof PolyShape) {
			renderPolygons((PolyShape) shape, vmlbuf);
		} else if (shape instanceof CircleShape) {
			renderCircle((CircleShape) shape, vmlbuf);
		} else if (shape instanceof Particles) {
			renderParticles((Particles) shape, vmlbuf);
		} else if (shape instanceof ImageShape) {
			renderImage((ImageShape) shape, vmlbuf);
		} else if (shape instanceof TextShape) {
			renderText((TextShape) shape, vmlbuf);
		} else {
			logger.severe("Unknown shape " + shape);
		}
	}

	/**
	 * Render a set of polygons into the SVG buffer
	 * 
	 * @param p
	 * @param vmlbuf
	 */
	private void renderPolygons(PolyShape p, JSOStack<String> vmlbuf) {

		// Null coordinates produce no element.
		if (p.getCoords() == null) {
			return;
		}

		Integer fillColor = p.getFillColor();

		vmlbuf.push("<path");
		// Insert a shape ID (used later on in the HTML code)
		String shapeId = "shape" + p.getId();
		vmlbuf.push(" id='" + shapeId + "'");
		// Hide shape if requested
		if (!p.isVisible()) {
			vmlbuf.push(" style='visibility:hidden;'");
		}

		// Insert fill color
		if (fillColor != null) {
			vmlbuf.push(" fill='" + GraphicsUtils.toCssRgb(fillColor) + "'");
			float fillAlpha = GraphicsUtils.toAlpha(fillColor);
			// Opacity is written only when not fully opaque, which keeps the markup shorter.
			if (fillAlpha != 1.0f) {
				vmlbuf.push(" fill-opacity='" + fillAlpha + "'");
			}
		} else {
			vmlbuf.push(" fill='none'");
		}

		// Insert stroke color and width
		if (p.getStrokeWidth() != 0 && p.getStrokeColor() != null) {
			vmlbuf.push(" stroke='" + GraphicsUtils.toCssRgb(p.getStrokeColor()) + "'");
			float strokeAlpha = p.getStrokeColor() != null ? GraphicsUtils.toAlpha(p.getStrokeColor()) : 1.0f;
			if (strokeAlpha != 1.0f) {
				vmlbuf.push(" stroke-opacity='" + strokeAlpha + "'");
			}
			// Set stroke width
			if (supportsVectorEffects()) {
				vmlbuf.push(" vector-effect='non-scaling-stroke'");
				vmlbuf.push(" stroke-width='" + p.getStrokeWidth() + "'");
			} else {
				float xwPct = 100.0f * p.getStrokeWidth() / getViewWidth();
				float ywPct = 100.0f * p.getStrokeWidth() / getViewHeight();
				float sw = Math.min(xwPct, ywPct);
				vmlbuf.push(" stroke-width='" + sw + "%'");

			}
		} else {
			vmlbuf.push(" stroke='none'");
		}

		String path = renderPolygonPath(p.getCoords());
		if (p.isInverseFill()) {
			path = drawInverseBox(path);
		}

		vmlbuf.push(" d='" + path + "'");
		vmlbuf.push("/>");

	}

	private boolean supportsVectorEffects() {
		return true;
	}

	/**
	 * Render a circle
	 * 
	 * @param c
	 * @param vmlbuf
	 */
	private void renderCircle(CircleShape c, JSOStack<String> vmlbuf) {
		// A zero radius emits no element at all.
		if (c.getRadius() == 0) {
			return;
		}

		vmlbuf.push("<path");
		// Insert a shape ID (used later on in the HTML code)
		String shapeId = "shape" + c.getId();
		vmlbuf.push(" id='" + shapeId + "'");
		// Hide shape if requested
		if (!c.isVisible()) {
			vmlbuf.push(" style='visibility:hidden;'");
		}
		// Insert a fill color
		if (c.getFillColor() != null) {
			vmlbuf.push(" fill='" + GraphicsUtils.toCssRgb(c.getFillColor()) + "'");
			float fillAlpha = GraphicsUtils.toAlpha(c.getFillColor());
			if (fillAlpha != 1.0f) {
				vmlbuf.push(" fill-opacity='" + fillAlpha + "'");
			}

		} else {
			vmlbuf.push(" fill='none'");
		}
		// Insert a stroke color
		if (c.getStrokeColor() != null) {
			vmlbuf.push(" stroke='" + GraphicsUtils.toCssRgb(c.getStrokeColor()) + "'");
			float strokeAlpha = GraphicsUtils.toAlpha(c.getStrokeColor());
			if (strokeAlpha != 1.0f) {
				vmlbuf.push(" stroke-opacity='" + strokeAlpha + "'");
			}
			// Set stroke width
			if (supportsVectorEffects()) {
				vmlbuf.push(" vector-effect='non-scaling-stroke'");
				vmlbuf.push(" stroke-width='" + c.getStrokeWidth() + "'");
			} else {
				float xwPct = 100.0f * c.getStrokeWidth() / getViewWidth();
				float ywPct = 100.0f * c.getStrokeWidth() / getViewHeight();
				float sw = Math.min(xwPct, ywPct);
				vmlbuf.push(" stroke-width='" + sw + "%'");
			}
		} else {
			vmlbuf.push(" stroke='none'");
		}

		// An SVG arc whose end equals its start draws nothing. The arc therefore runs from the
		// bottom point to 1 unit right of it, with large-arc and sweep set, and z closes the small
		// gap.
		String path = "M" + c.getX() + "," + (c.getY() + c.getRadius()) + " a" + c.getRadius() + "," + c.getRadius()
				+ " 0 1,1 1,0z";
		if (c.isInverseFill()) {
			path = drawInverseBox(path);
		}

		vmlbuf.push(" d='" + path + "'");
		vmlbuf.push("/>");
	}

	/**
	 * Render particle group
	 * 
	 * @param p
	 * @param vmlbuf
	 */
	private void renderParticles(Particles p, JSOStack<String> vmlbuf) {
		if (p.getXY() == null) {
			return;
		}

		if (p.getFillColor() != null || p.getStrokeColor() != null) {
			vmlbuf.push("<path");
			// Insert a shape ID (used later on in the HTML code)
			String shapeId = "shape" + p.getId();
			vmlbuf.push(" id='" + shapeId + "'");
			// Hide shape if requested
			if (!p.isVisible()) {
				vmlbuf.push(" style='visibility:hidden;'");
			}
			// Insert a fill color
			if (p.getFillColor() != null) {
				vmlbuf.push(" fill='" + GraphicsUtils.toCssRgb(p.getFillColor()) + "'");
				float fillAlpha = GraphicsUtils.toAlpha(p.getFillColor());
				if (fillAlpha != 1.0f) {
					vmlbuf.push(" fill-opacity='" + fillAlpha + "'");
				}
				vmlbuf.push(" paint-order='stroke'");
			} else {
				vmlbuf.push(" fill='none'");
			}
			// Insert a stroke color
			if (p.getStrokeColor() != null && p.getFillColor() == null) {
				vmlbuf.push(" stroke='" + GraphicsUtils.toCssRgb(p.getStrokeColor()) + "'");
				float strokeAlpha = GraphicsUtils.toAlpha(p.getStrokeColor());
				if (strokeAlpha != 1.0f) {
					vmlbuf.push(" stroke-opacity='" + strokeAlpha + "'");
				}
				// Set stroke width
				if (supportsVectorEffects()) {
					vmlbuf.push(" vector-effect='non-scaling-stroke'");
					vmlbuf.push(" stroke-width='" + p.getStrokeWidth() + "'");
				} else {
					float xwPct = 100.0f * p.getStrokeWidth() / getViewWidth();
					float ywPct = 100.0f * p.getStrokeWidth() / getViewHeight();
					float sw = Math.min(xwPct, ywPct);
					vmlbuf.push(" stroke-width='" + sw + "%'");
				}
			} else {
				vmlbuf.push(" stroke='none'");
			}
			vmlbuf.push(" d='");
			renderParticlesPath(p, vmlbuf);
			vmlbuf.push("'/>");
		}
	}

	/**
	 * Compute the SVG crosspath of all particles
	 * 
	 * @param p
	 * @param vmlbuf
	 * @return
	 */
	private String renderParticlesPath(Particles p, JSOStack<String> vmlbuf) {

		// Calculate pixel width
		float pixw = (float) viewport.getWidth() / getViewWidth();
		float pixh = (float) viewport.getHeight() / getViewHeight();
		float xr = p.getSize() * pixw / 2;
		float yr = p.getSize() * pixh / 2;
		xr *= 1.33; // from ellipse to 4-spline approximation

		// Render all particles
		int[] xy = p.getXY();
		// xy must hold at least getCount() * 2 ints.
		for (int i = 0; i < p.getCount() * 2; i += 2) {
			int x = xy[i];
			int y = xy[i + 1];

			vmlbuf.push("M " + x + "," + (y - yr));
			vmlbuf.push(" C " + (x + xr) + "," + (y - yr) + " " + (x + xr) + "," + (y + yr) + " " + x + "," + (y + yr));
			vmlbuf.push(" C " + (x - xr) + "," + (y + yr) + " " + (x - xr) + "," + (y - yr) + " " + x + "," + (y - yr));
			vmlbuf.push("z ");
		}

		return vmlbuf.join();
	}

	/**
	 * Render a URL image
	 * 
	 * @param shape
	 * @param vmlbuf
	 */
	private void renderImage(ImageShape shape, JSOStack<String> vmlbuf) {

		// TODO: dimension scaling
		// TODO: opacity

		vmlbuf.push("<image");
		// Insert a shape ID (used later on in the HTML code)
		String shapeId = "shape" + shape.getId();
		vmlbuf.push(" id='" + shapeId + "'");
		// Hide shape if requested
		if (!shape.isVisible()) {
			vmlbuf.push(" style='visibility:hidden;'");
		}
		if (shape instanceof UrlImageShape) {
			UrlImageShape urlShape = (UrlImageShape) shape;
			// The URL is escaped because it sits inside a single-quoted attribute.
			vmlbuf.push(" xlink:href='" + SafeHtmlUtils.htmlEscape(urlShape.getUrl()) + "'");
		} else if (shape instanceof ImageResourceShape) {
			ImageResourceShape rcShape = (ImageResourceShape) shape;
			String url = rcShape.getResource().getSafeUri().asString();
			vmlbuf.push(" xlink:href='" + url + "'");
		}
		vmlbuf.push(" x='" + shape.getX() + "'");
		vmlbuf.push(" y='" + shape.getY() + "'");
		vmlbuf.push(" width='" + shape.getWidth() + "'");
		vmlbuf.push(" height='" + shape.getHeight() + "'");
		vmlbuf.push("/>");

	}

	/**
	 * Render a piece of text
	 * 
	 * @param text
	 * @param vmlbuf
	 */
	private void renderText(TextShape text, JSOStack<String> vmlbuf) {

		assert (!text.isScalable());

		// If shape overlaps with previous shapes, skip it
		// TODO: do not count invisible, transparent shapes in intersection

		double height = text.getSize() * text.getLines().length;
		double width = 0;
		
		for (String line : text.getLines()) {
			double w = line.length();
			if (w > width) {
				width = w;
			}
		}
		width *= text.getSize();

		CoordPoint cpoint = toView(new CoordPoint(text.getX(), text.getY()));

		Bounds bounds = new Bounds(cpoint.getX() - width / 2, cpoint.getY() - height / 2, width, height);
		// There is one quadtree per Z index, so text only competes with text at the same Z. A
		// label whose box hits any box inserted earlier in this render is dropped. Shapes earlier
		// in the sorted list therefore win.
		Quadtree quadtree = QuadtreeFactory.getQuadTree(text.getZIndex(), getViewWidth() - 50,
				getViewHeight() - 50);
		List<Bounds> returnObjects = new ArrayList<Bounds>();
		quadtree.retrieve(returnObjects, bounds);
		for (Bounds rbounds : returnObjects) {
			if (Quadtree.isIntersecting(rbounds, bounds)) {
				return;
			}
		}

		quadtree.insert(bounds);

		vmlbuf.push("<g transform='translate(" + text.getX() + " " + text.getY() + ")'>");

		vmlbuf.push("<text");
		// Insert a shape ID (used later on in the HTML code)
		String shapeId = "shape" + text.getId();
		vmlbuf.push(" id='" + shapeId + "'");
		// Hide shape if requested
		if (!text.isVisible()) {
			vmlbuf.push(" style='visibility:hidden;'");
		}

		// SVG scaling calculation
		double sx = viewport.getWidth() / getViewWidth();
		double sy = viewport.getHeight() / getViewHeight();
		vmlbuf.push(" transform='scale(" + sx + " " + sy + ")'");

		// Font family
		vmlbuf.push(" font-family='" + text.getFont() + "'");
		vmlbuf.push(" dominant-baseline='middle'");

		// Coordinates
		int x = 0, y = 0;
		// dominant-baseline middle makes each tspan y the vertical centre of its line. CENTER
		// lifts the first line by half the block. For 3 lines at size 12, y starts at -12, giving
		// lines at -12, 0 and 12.
		switch (text.getAlignment()) {
		case CENTER:
			y -= (text.getLines().length - 1) * text.getSize()
					/ 2;
			vmlbuf.push(" text-anchor='middle'");
			break;
		case LEFT_TOP:
			// Half a line down puts the top of the first line on the anchor.
			y += text.getSize()/2;
			break;
		case CENTER_TOP:
			y += text.getSize()/2;
			vmlbuf.push(" text-anchor='middle'");
			break;
		case CENTER_BOTTOM:
			y += text.getSize()/2;
			y -= text.getLines().length * text.getSize();
			vmlbuf.push(" text-anchor='middle'");
			break;
		case RIGHT_TOP:
			y += text.getSize()/2;
			vmlbuf.push(" text-anchor='end'");
			break;
		case RIGHT_BOTTOM:
			y += text.getSize()/2;
			y -= text.getLines().length * text.getSize();
			vmlbuf.push(" text-anchor='end'");
			break;
		}

		vmlbuf.push(" font-size='" + text.getSize() + "'");
		vmlbuf.push(" font-weight='" + text.getWeight() + "'");
		vmlbuf.push(" fill='" + GraphicsUtils.toCssRgb(text.getFillColor()) + "'");
		float fillAlpha = GraphicsUtils.toAlpha(text.getFillColor());
		if (fillAlpha != 1.0f) {
			vmlbuf.push(" fill-opacity='" + fillAlpha + "'");
		}

		vmlbuf.push(">");

		// Render text
		for (String line : text.getLines()) {
			vmlbuf.push("<tspan ");

			vmlbuf.push(" x='" + x + "'");
			vmlbuf.push(" y='" + y + "'");
			vmlbuf.push(">");
			// Lines are escaped so markup characters in them render as text.
			vmlbuf.push(SafeHtmlUtils.htmlEscape(line));
			vmlbuf.push("</tspan>");

			y += text.getSize();

		}
		vmlbuf.push("</text>");
		vmlbuf.push("</g>");
	}

	/**
	 * Render a set of polygons closed paths into an SVG path expression
	 * 
	 * @param coords
	 * @return
	 */
	protected String renderPolygonPath(int[][] coords) {
		JSOStack<String> pathStr = JSOStack.create();

		for (int[] c : coords) {
			// Null rings are skipped. Every other ring is closed with z.
			if (c == null) {
				continue;
			}

			if (SMOOTH_POLYGONS) {
				drawBezierPolygon(c, pathStr, SMOOTH_ALPHA);
			} else {
				drawPolygon(c, pathStr);
			}
			pathStr.push("z");

		}
		return pathStr.join();
	}

	/**
	 * Draw (possibly unclosed) polygon
	 * 
	 * @param c
	 * @param pathStr
	 */
	protected void drawPolygon(int[] c, JSOStack<String> pathStr) {
		// c holds x,y pairs of even length, at least 2. Segments after the first point are
		// relative deltas. For {10,20,15,20,15,30} this gives " M10,20 l5,0 0,10 ".
		pathStr.push(" M" + c[0] + "," + c[1] + " l");
		for (int i = 2; i < c.length; i += 2) {
			pathStr.push((c[i] - c[i - 2]) + ",");
			pathStr.push((c[i + 1] - c[i - 1]) + " ");
		}
	}

	/**
	 * Draw a Bezier spline render of the list of coordinates
	 * 
	 * @param c
	 * @param pathStr
	 * @param smoothAlpha
	 */
	protected void drawBezierPolygon(int[] c, JSOStack<String> pathStr, double smoothAlpha) {
		double[] xy = GraphicsUtils.computeBezierPolygon(c, smoothAlpha);

		// Initial point
		double x = xy[xy.length - 2];
		double y = xy[xy.length - 1];

		pathStr.push(" M" + Math.round(x) + "," + Math.round(y));
		for (int i = 0; i < xy.length; i += 6) {
			pathStr.push("c" + Math.round(xy[i + 0] - x) + " " + Math.round(xy[i + 1] - y) + " "
					+ Math.round(xy[i + 2] - x) + " " + Math.round(xy[i + 3] - y) + " "
					+ Math.round(xy[i + 4] - x) + " " + Math.round(xy[i + 5] - y));
			x = xy[i + 4];
			y = xy[i + 5];
		}
	}

	private String drawInverseBox(String path) {
		JSOStack<String> pathStr = JSOStack.create();

		// Inverse path
		drawPolygon(new int[] { -space.getRoundedWidth(), -space.getRoundedHeight(), -space.getRoundedWidth(),
				2 * space.getRoundedHeight(), 2 * space.getRoundedWidth(), 2 * space.getRoundedHeight(),
				2 * space.getRoundedWidth(), -space.getRoundedHeight(), -space.getRoundedWidth(),
				-space.getRoundedHeight() }, pathStr);
		pathStr.push("z ");

		// Regular path
		pathStr.push(path);

		return pathStr.join();
	}

	@Override
	public boolean isVectorBased() {
		return true;
	}

	@Override
	public void setBackgroundColor(Integer color) {
		bkgColor = color;
	}

	@Override
	public void onResize() {
		dirty = true;
		scheduleUpdate();
	}

	@Override
	public String toImageURL(CoordBox viewport, int width, int height, String type) {

		// Clear quadTree map
		QuadtreeFactory.clear();

		JSOStack<String> vmlbuf = JSOStack.create();
		// The raw SVG markup follows the prefix unencoded.
		vmlbuf.push("data:image/svg,");
		// The viewport is swapped only for this image. The finally block restores it even if
		// rendering throws.
		CoordBox savedVP = this.viewport;
		this.viewport = viewport;
		try {
			renderAll(vmlbuf, width + "px", height + "px");
		} finally {
			this.viewport = savedVP;
		}
		return vmlbuf.join();

	}
}
