/*
 * Draws a circular selection on the map viewport, lets the user move or resize it with the mouse,
 * and turns it into a server query for the content items it covers. A CircleSelection arrives
 * through ChangeSelectionEvent. Its center is read from a document looked up by id, or taken from
 * the selection's own coordinates. The viewport is then scrolled to that center, the overlay
 * shapes are redrawn, and one of three queries is sent according to the selection type, with the
 * results handed to the selection model. A finished drag fires a new ChangeSelectionEvent, so
 * every change goes back through that same path. For link selections, the top-ten items are drawn
 * as arrows from the circle's edge, and each arrow outline is kept for hover and click hit tests.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.TopTenPageChangedEvent;
import com.selririx.themescape.client.event.TopTenPageChangedHandler;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ReadyHandler;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.GeomUtils;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.rpc.QueryCircleContentItems;
import com.selririx.themescape.shared.rpc.QueryImplicitLinks;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/** Draws the circle selection with its links and handles related mouse input */
public class CircleSelectionLayer extends AbstractLayer implements ChangeSelectionHandler,
        TopTenPageChangedHandler, ViewportChangedHandler {
    private static Logger logger = Logger.getLogger(CircleSelectionLayer.class.getName());

    private final Resources rc;
    private final DTOCollection<DocumentDTO> documents;
    private final ContentItemSelectionModel contentItemSelectionModel;
    private final HasValue<QueryOptions> queryOptions;
    private final UIMessages messages;
    private final TopTenPage topTenPage;

    /**
     * The three overlay shapes are created once in the constructor and reused. renderOverlayShapes
     * updates their coordinates and visibility, and adds each one to the graphics only while its
     * getDisplay() is still null.
     */
    private final CircleShape selectedCircle;
    private final PolyShape circleSelectionHandles;
    private final PolyShape links;
    /**
     * Maps each linked item to the polygon outline of its arrow, in map coordinates. It is rebuilt
     * only when link arrows are drawn, and overLink reads it to find which arrow is under the
     * mouse.
     */
    private final Map<ContentItemDTO, int[]> contentItemLinks = new HashMap<ContentItemDTO, int[]>();

    @Inject @Named("chl") private int circleHandleLength = 20;
    @Inject @Named("chw")   private int circleHandleWidth = 2;
    @Inject @Named("clw") private int circleLineWidth = 2;
    /**
     * The floor for the radius while dragging. For example, with the default of 200, dragging the
     * resize handle to 150 units from the center still gives a radius of 200.
     */
    @Inject @Named("mincr") private int minCircleRadius = 200; // Min radius
    @Inject @Named("mcl") private int maxCircleLinks = 20;
    @Inject @Named("lal") private int linkArrowLength = 20;
    @Inject @Named("law") private int linkArrowWidth = 4;
    @Inject @Named("llw") private int linkLegWidth = 2;

    private CircleSelection selection; // What we're ultimately selecting on
    /**
     * Null until the center is known. For a document-based selection, the center is filled in only
     * after the document query returns, and until then renderOverlayShapes hides everything.
     */
    private CoordPoint selectionCenter; // The coordinate of the center, perhaps determined by the doc

    private boolean circleSelectionResizing = false; // The user is dragging a selected circle to resize it
    private boolean circleSelectionMoving = false; // The user is dragging a selected circle to move it
    /**
     * Null means that no arrows are drawn. It is set to null on each selection change and at the
     * end of each drag, and refilled only from the top-ten page.
     */
    private ContentItemDTO[] linkedItems; // Currently linked items
    private CoordPoint mousePoint; // Last mouse point while moving the circle

    /**
     * Holds the item id of the arrow under the mouse. getMouseOverItem prefers it over the
     * selection's document.
     */
    private Integer mouseOverLinkId = null;
    /**
     * Used only as a flag: it is set to this while the mouse is over the ring or a handle, and any
     * non-null value makes renderOverlayShapes fill the circle.
     */
    private Object mouseOverCircle = null;
    // Counts current-document requests so only the latest one applies
    private int currentDocRequest = 0;

    // Progress display used by the queries of this layer
    final BaseDisplay progressDisplay;

    /** Constructor; Binds UI stuff to this layer */
    @Inject
    public CircleSelectionLayer(EventBus eventBus, DispatchAsync dispatcher,
            ViewportModel viewport, ViewportDisplay display,
            MainDisplay mainDisplay, BaseDisplay progressDisplay, Resources rc,
            Preferences prefs, UIMessages messages,
            ContentItemSelectionModel contentItemSelectionModel, HasValue<QueryOptions> queryOptions,
            DTOCollection<DocumentDTO> documents,
            TopTenPage topTenPage, @Named("ovrzi") int overlayZIndex) {
        super(eventBus, dispatcher, display, viewport, mainDisplay);
        this.rc = rc;
        this.documents = documents;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.messages = messages;
        this.queryOptions = queryOptions;
        this.topTenPage = topTenPage;
        this.progressDisplay = progressDisplay;

        // Make the selection shapes
        final Integer fillColor = toColor(prefs.getColorScheme().AREA_SELECTION_FILL_COLOR());
        final Integer color = toColor(prefs.getColorScheme().SELECTED_COLOR());
        
        selectedCircle = new CircleShape(overlayZIndex, 0, 0, 0, fillColor, color,
                circleLineWidth, true, true, false);
        selectedCircle.setFilled(false);
        circleSelectionHandles = new PolyShape(overlayZIndex, (int[][])null, color, color, 1, false, true, false);
        links = new PolyShape(overlayZIndex, (int[][])null, color, color, 1, false, true, false);
        
        hideOverlayShapes();
    }

    @Override
    void onBind() {
        eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
        // Seeds the linked items from the current top-ten page, because that page may already be
        // filled before this layer starts listening for page changes.
        linkedItems = topTenPage.getItems();
        eventBus.addHandler(TopTenPageChangedEvent.TYPE, this);
        eventBus.addHandler(ViewportChangedEvent.TYPE, this);
    }

    private void selectCircle(Selection.Source source, boolean sortOnly) {
        logger.fine("Querying circle docs");
        final boolean fromHistory = source == Selection.Source.HISTORY;
        // Sorts circle results by sampling date, then title. The fromHistory flag tells the sort
        // setup whether the selection came from browser history.
        contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);

        // Query for ids
        int r = selection.getRadius();
        QueryCircleContentItems action;
        // A document-based selection queries around the document id, and the server places the
        // circle there. Otherwise the query uses the center held on the client.
        if (selection.getDocId() != null) {
            int docId = selection.getDocId();
            action = new QueryCircleContentItems(docId, r);
        } else {
            CoordPoint center = selectionCenter;
            action = new QueryCircleContentItems(center, r);
        }
        dispatcher.execute(
                action,
                new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> idresults) {
                        // Results always go to the selection model together with the selection
                        // that was current when the reply arrived. The supplied message is used
                        // when nothing lies inside the circle.
                        logger.fine("Got " + idresults.getRemoteSet().getCount()
                                + " ids");
                        contentItemSelectionModel
                                .select(selection,
                                        idresults.getRemoteSet(),
                                        source,
                                        messages.selectionNoCircleDocs(), sortOnly);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        logger.log(Level.SEVERE, "Error querying circle ids", e);
                        eventBus.fireEvent(new ServerErrorEvent(e));
                    }
                });
    }

    private void selectLinks(Selection.Source source, boolean sortOnly) {
        logger.fine("Querying linked docs");
        final boolean fromHistory = source == Selection.Source.HISTORY;
        // Link results are ranked first, and at most maxCircleLinks ids are requested.
        contentItemSelectionModel.setupSort(QueryOptions.SortOptions.RANK_TITLE_SAMPLING_DATE, fromHistory);

        // Query for ids
        QueryImplicitLinks action;
        if (selection.getDocId() != null) {
            action = new QueryImplicitLinks(selection.getDocId().intValue(), selection.getRadius(),
                    maxCircleLinks);
        } else {
            CoordPoint center = selectionCenter;
            action = new QueryImplicitLinks(center, selection.getRadius(),
                    maxCircleLinks);
        }
        dispatcher.execute(
                action,
                new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> idresults) {
                        // This local name hides the links shape field inside this callback.
                        RemoteSet<ContentItemDTO> links = idresults.getRemoteSet();
                        logger.fine("Got " + links.getCount() + " circle links ids");
                        contentItemSelectionModel
                                .select(selection,
                                        links,
                                        source,
                                        messages.selectionNoLinksFound(), sortOnly);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        logger.log(Level.SEVERE, "Error querying circle ids", e);
                        eventBus.fireEvent(new ServerErrorEvent(e));
                    }
                });
    }

    private void selectCenter(Selection.Source source, boolean sortOnly) {
        logger.fine("Querying center docs");
        final boolean fromHistory = source == Selection.Source.HISTORY;
        // Center selections use the same circle query and sort as selectCircle. A center selection
        // made by clicking an arrow has radius 0.
        contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);

        // Query for ids
        int r = selection.getRadius();
        QueryCircleContentItems action;
        if (selection.getDocId() != null) {
            int docId = selection.getDocId();
            action = new QueryCircleContentItems(docId, r);
        } else {
            CoordPoint center = selectionCenter;
            action = new QueryCircleContentItems(center, r);
        }
        dispatcher.execute(
                action,
                new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> idresults) {
                        logger.fine("Got " + idresults.getRemoteSet().getCount()
                                + " ids");
                        contentItemSelectionModel
                                .select(selection,
                                        idresults.getRemoteSet(),
                                        source,
                                        messages.selectionNoCircleDocs(), sortOnly);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        logger.log(Level.SEVERE, "Error querying circle ids", e);
                        eventBus.fireEvent(new ServerErrorEvent(e));
                    }
                });
    }

    private ContentItemDTO overLink(CoordPoint coord) {
        // The stored outlines may be left over from an earlier render, so they are used only while
        // the arrows are shown.
        if (!links.isVisible()) {
            return null;
        }

        assert linkedItems != null;
        // Returns the first item whose arrow outline contains the point, skipping null outlines.
        // HashMap order decides which item wins when arrows overlap.
        for (Map.Entry<ContentItemDTO, int[]> linkItems : contentItemLinks
                .entrySet()) {
            if (linkItems.getValue() == null
                    || !GeomUtils.inside(linkItems.getValue(), coord)) {
                continue;
            }

            return linkItems.getKey();
        }

        return null;
    }

    /** @return true if the given point is over the circle resize handles */
    private boolean isOverCircleResizeHandles(CoordPoint coord) {
        if (circleSelectionHandles == null || !circleSelectionHandles.isVisible()
                || circleSelectionHandles.getCoords() == null) {
            return false;
        }

        // There are two handles, one at the top and one at the bottom of the circle. Each is a
        // four-point polygon built in renderOverlayShapes.
        for (int[] handle : circleSelectionHandles.getCoords()) {
            if (GeomUtils.inside(handle, coord)) {
                return true;
            }
        }

        return false;
    }

    /** @return true if the given point is on the ring of the circle selection */
    private boolean isOverCircle(CoordPoint coord) {
        CoordPoint center = selectionCenter;
        if (center == null || selection == null) {
            return false;
        }
        int cx = (int) center.getX();
        int cy = (int) center.getY();
        // Determine if we are over the range ring
        long dx = coord.getRoundedX() - cx;
        long dy = coord.getRoundedY() - cy;
        // Here is an example of the hit test. With center (100,100), a mouse at (400,500) gives
        // dx=300, dy=400 and a distance of 500. With radius 498 and a pixel box 1 wide, the gap is
        // 2, which is within 2 × 1, so the point counts as on the ring.
        int distFromCenter = (int) Math.sqrt(dx * dx + dy * dy);
        CoordBox pixel = computePixelBox();
        if (Math.abs(distFromCenter
                - selection.getRadius()) <= 2 * Math.max(pixel.getWidth(), pixel.getHeight())) {
            return true;
        }

        return false;
    }

    /** Mouse down in the viewport */
    @Override
    public boolean onMouseDown(CoordPoint coord, boolean shift, boolean ctrl,
            boolean alt) {
        // Circle dragging works only in navigation mode, and other mouse modes leave the event
        // unhandled.
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        // The handles are checked before the ring because they sit on top of it, so a press on a
        // handle resizes the circle instead of moving it.
        if (isOverCircleResizeHandles(coord)) {
            circleSelectionResizing = true;
            // Mouse capture keeps move and up events coming to the viewport while the drag leaves
            // its area.
            display.setCapture();
            return true;
        }

        if (isOverCircle(coord)) {
            circleSelectionMoving = true;
            // The press point is the base for the first move delta in onMouseMove, which requires
            // mousePoint to be non-null.
            mousePoint = coord;
            display.setCapture();
            return true;
        }

        return false;
    }

    /** Mouse up in the viewport */
    @Override
    public boolean onMouseUp(CoordPoint coord, boolean shift, boolean ctrl,
            boolean alt) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        mousePoint = null;
        if (circleSelectionResizing || circleSelectionMoving) {
            display.releaseCapture();
            circleSelectionResizing = false;
            circleSelectionMoving = false;
            // The old arrows pointed from the old circle, so they stay hidden until a new top-ten
            // page supplies items.
            linkedItems = null; // Will need to generate new links

            renderOverlayShapes();
            display.getGraphics().update();
            // Firing the event sends the dragged selection back through onChangeSelection and the
            // queries, rather than querying from here.
            eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.UI));
            return true;
        }

        ContentItemDTO link = overLink(coord);
        if (link != null) {
            // Clicking an arrow selects that item as a center selection with radius 0, so the
            // circle and handles hide. The event is still returned as unhandled.
            selection = new CircleSelection(link.getId(), 0,
                    CircleSelection.SelectionType.CENTER);
            eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.UI));
        }

        return false;
    }

    @Override
    public boolean onMouseMove(CoordPoint coord, boolean shift, boolean ctrl,
            boolean alt) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        // Are we resizing or moving a circle?
        final CoordPoint center = selectionCenter;
        if (center != null) {
            int cx = (int) center.getX();
            int cy = (int) center.getY();
            if (circleSelectionResizing) { // resizing circle
                long dx = cx - coord.getRoundedX();
                long dy = cy - coord.getRoundedY();
                int dist = (int) Math.sqrt(dx * dx + dy * dy);
                // The radius is the distance from the center to the mouse, never less than
                // minCircleRadius. The selection keeps its document id if it has one, so the
                // server still centers it on that document.
                int radius = Math.max(minCircleRadius, dist);
                if (selection.getDocId() != null) {
                    selection = new CircleSelection(
                            selection.getDocId().intValue(), radius, selection.getSelectionType());
                } else {
                    selection = new CircleSelection(
                            cx, cy, radius, selection.getSelectionType());
                }
                links.setVisible(false);

                renderOverlayShapes();
                display.getGraphics().update();

                return true;
            } else if (circleSelectionMoving) { // Moving circle
                // The deltas are measured from the previous move, not from the press, because
                // mousePoint is updated below after each step. For example, moving from (50,50) to
                // (60,55) shifts the center by (10,5).
                int dx = coord.getRoundedX() - (int) mousePoint.getX();
                int dy = coord.getRoundedY() - (int) mousePoint.getY();
                // The moved circle becomes a coordinate based selection
                selectionCenter = new CoordPoint(cx + dx, cy + dy);
                selection = new CircleSelection(cx + dx, cy + dy,
                        Math.max(minCircleRadius, selection.getRadius()),
                        selection.getSelectionType());
                mousePoint = coord;
                // Arrows are hidden during a drag because they were computed for the old position.
                links.setVisible(false);

                renderOverlayShapes();
                display.getGraphics().update();

                return true;
            }
        }
        // Reset the mouse over state
        mouseOverLinkId = null;
        mouseOverCircle = null;

        // Center selections have no circle or links to interact with
        if (selection != null && selection.getSelectionType() == CircleSelection.SelectionType.CENTER) {
            return false;
        }

        if (isOverCircleResizeHandles(coord)) {
            // The cursor reflects the hover target, and returning true consumes the move for the
            // handles, the ring or an arrow.
            display.getCursorStyle().setValue(rc.style().cursorNResize());
            mouseOverCircle = this;
            return true;
        }

        if (isOverCircle(coord)) {
            display.getCursorStyle().setValue(rc.style().cursorMove());
            mouseOverCircle = this;
            return true;
        }

        ContentItemDTO link = overLink(coord);
        if (link != null) {
            display.getCursorStyle().setValue(rc.style().cursorPointer());
            mouseOverLinkId = link.getId();
            return true;
        }

        return false;
    }

    private void hideOverlayShapes() {
        // Nothing is selected: Hide the selection shapes
        selectedCircle.setVisible(false);
        circleSelectionHandles.setVisible(false);
        links.setVisible(false);
    }

    private void renderOverlayShapes() {
        // Hides the shapes if nothing is selected
        if (selection == null || selectionCenter == null) {
            hideOverlayShapes();
            return;
        }

        // Whether the circle is being dragged or the mouse is over the circle or a link
        CoordPoint viewCenter = viewport.getVisibleArea().getCenter();
        // Shape sizes are given in screen pixels and converted to map units with the pixel box at
        // the view center, so handles and arrows keep the same on-screen size at any zoom. pixelSz
        // takes the smaller side of that box.
        CoordBox pixel = computePixelBoxAt(viewCenter.getX(), viewCenter.getY());
        double pixelSz = Math.min(pixel.getWidth(), pixel.getHeight());
        // The circle is filled while it is dragged or hovered, as a highlight.
        final boolean highlight = circleSelectionMoving || circleSelectionResizing
                || mouseOverCircle != null || mouseOverLinkId != null;

        // Draw the circle
        final CoordPoint center = selectionCenter;
        int x = (int) center.getX();
        int y = (int) center.getY();
        CoordPoint c = new CoordPoint(x, y);

        // The smallest concievable distance between two items on which an
        // arrow should be drawn
        int r = selection.getRadius();
        // This is the squared distance r·√2. Items closer to the center than that get no arrow.
        // For example, with r=100 the limit is 20000, and an item at offset (120,50) has a squared
        // distance of 16900, so it is skipped.
        final long minDistSq = 2 * r * r;

        selectedCircle.setX(x);
        selectedCircle.setY(y);
        selectedCircle.setRadius(r);
        selectedCircle.setFilled(highlight);

        if (selectedCircle.getDisplay() == null) {
            display.getGraphics().add(selectedCircle);
        }

        // Draw the handles
        int w = (int) (pixel.getWidth() * 10);
        int h = (int) (pixel.getHeight() * 2);
        int hl = (int) (pixel.getWidth() * circleHandleLength / 2);
        int hw = (int) (pixel.getHeight() * circleHandleWidth);
        // Each handle is a four-point polygon centered on the ring's top point (y-r) or bottom
        // point (y+r). Its points are the far left, a right point, the far right and a left point,
        // and their offsets come from w, h, hl and hw.
        int[][] handleCoords = new int[][] {
                {
                        x - w, y - r - h, x + hl, y - r - hw, x + w, y - r + h,
                        x - hl, y - r + hw
                },
                {
                        x - w, y + r - h, x + hl, y + r - hw, x + w, y + r + h,
                        x - hl, y + r + hw
                }, };
        circleSelectionHandles.setCoords(handleCoords);
        if (circleSelectionHandles.getDisplay() == null) {
            display.getGraphics().add(circleSelectionHandles);
        }

        // Only display the shapes if the radius is nonzero
        if (r == 0) {
            selectedCircle.setVisible(false);
            circleSelectionHandles.setVisible(false);
        } else {
            selectedCircle.setVisible(true);
            circleSelectionHandles.setVisible(true);
        }

        // Add links
        if (linkedItems == null) {
            return;
        }

        if (!selection.getSelectionType().equals(CircleSelection.SelectionType.LINKS)) {
            return;
        }

        if (circleSelectionMoving || circleSelectionResizing) {
            return;
        }

        // Get the width of the leg
        double lw = linkLegWidth * pixelSz / 2;
        double aw = linkArrowWidth * pixelSz;
        double al = linkArrowLength * pixelSz;
        // Draw link arrows from the circle to the linked items
        List<int[]> linkCoords = new ArrayList<int[]>();
        // The outlines are rebuilt from scratch, so items that are no longer linked lose their hit
        // area.
        contentItemLinks.clear();

        for (int i = 0; i < linkedItems.length; i++) {
            ContentItemDTO item = linkedItems[i];
            int itemX = item.getX();
            int itemY = item.getY();
            // Only draw arrow if the item is at least r * sqrt(2) away from the center
            long dx = x - itemX;
            long dy = y - itemY;
            long sqDist = dx * dx + dy * dy;
            if (sqDist < minDistSq) {
                continue;
            }
            // Compute the outline of the arrow
            CoordPoint p = new CoordPoint(itemX, itemY);
            CoordPoint leg = GeomUtils.ptOnSeg(c, p, r);
            CoordPoint legLf = GeomUtils.ptOffSeg(leg, p, lw);
            CoordPoint legRt = GeomUtils.ptOffSeg(leg, p, -lw);
            CoordPoint arrow = GeomUtils.ptOnSeg(p, c, al);
            CoordPoint leg2Lf = GeomUtils.ptOffSeg(arrow, p, lw);
            CoordPoint leg2Rt = GeomUtils.ptOffSeg(arrow, p, -lw);
            CoordPoint arrLf = GeomUtils.ptOffSeg(arrow, p, aw);
            CoordPoint arrRt = GeomUtils.ptOffSeg(arrow, p, -aw);
            // The outline runs through the left leg start, left leg end, left barb, then the item
            // itself as the tip. It continues through the right barb, right leg end and right leg
            // start, and repeats the first point to close the polygon.
            linkCoords.add(new int[] {
                    (int) legLf.getX(),
                    (int) legLf.getY(),
                    (int) leg2Lf.getX(),
                    (int) leg2Lf.getY(),
                    (int) arrLf.getX(),
                    (int) arrLf.getY(),
                    itemX,
                    itemY,
                    (int) arrRt.getX(),
                    (int) arrRt.getY(),
                    (int) leg2Rt.getX(),
                    (int) leg2Rt.getY(),
                    (int) legRt.getX(),
                    (int) legRt.getY(),
                    (int) legLf.getX(),
                    (int) legLf.getY(),
            });
            // add to contentItemLinks
            int[] intArray = toIntArray(linkCoords);
            contentItemLinks.put(item, intArray);
        }

        // Show the links only if there were points
        links.setVisible(!linkCoords.isEmpty());

        links.setCoords(linkCoords.toArray(new int[linkCoords.size()][]));
        if (links.getDisplay() == null) {
            display.getGraphics().add(links);
        }
    }

    /** Someone else changed doc or map item selection. Update ourselves */
    @Override
    public void onChangeSelection(ChangeSelectionEvent event) {
        if (event.getSelection() instanceof CircleSelection) {
            final CircleSelection circleSelection = (CircleSelection) event.getSelection();
            logger.info("Change selection: " + circleSelection);
            // The old arrows and the old linked items are dropped right away. The center is
            // resolved asynchronously below before anything is drawn again.
            selection= circleSelection;
            // Must compute the position from the selection point
            links.setVisible(false);
            linkedItems = null;
            display.getGraphics().update();

            // Set up the selection docId, if specified
            final Integer docId = selection.getDocId();
            if (docId != null) {
                // The document is fetched so its coordinates can serve as the center. The lookup
                // is cancelled once the selection model holds a selection newer than this
                // request's timestamp.
                documents.query(new int[] { docId.intValue() }, display, new QueryHandler<DocumentDTO>() {
                    private long timestamp = System.currentTimeMillis();

                    @Override
                    public void onResult(List<DocumentDTO> results) {
                        DocumentDTO doc = documents.getById(docId);
                        assert doc != null;

                        selectionCenter = new CoordPoint(doc.getX(), doc.getY());
                        // The viewport scrolls to the center first. The circle is drawn and its
                        // query sent only after the viewport reports it is ready.
                        viewport.ensureVisible(selectionCenter, new ReadyHandler() {
                            @Override
                            public void onReady() {
                                renderOverlayShapes();
                                selectLinksOrCirle(event.getSelectionSource(), event.isSortOnly());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        logger.log(Level.SEVERE, "Error", e);
                        eventBus.fireEvent(new ServerErrorEvent(e));
                    }

                    @Override
                    public boolean isCancelled() {
                        return contentItemSelectionModel.isSelectionNewerThan(timestamp);
                    }
                });
            } else {
                // A coordinate-based selection carries its own center, so no lookup is needed.
                selectionCenter = new CoordPoint(selection.getX().intValue(), selection.getY().intValue());
                viewport.ensureVisible(selectionCenter, new ReadyHandler() {
                    @Override
                    public void onReady() {
                        renderOverlayShapes();
                        selectLinksOrCirle(event.getSelectionSource(), event.isSortOnly());
                    }
                });
            }
        } else { // Deselect
            // Any selection that is not a circle clears this layer's selection and hides its
            // shapes.
            selection = null;
            hideOverlayShapes();
            display.getGraphics().update();
        }
    }

    private void selectLinksOrCirle(Selection.Source source, boolean sortOnly) {
        unhighlightItems();

        // CIRCLE and LINKS pick their own query. CENTER and any other type fall through to the
        // center query.
        switch (selection.getSelectionType()) {
        case CIRCLE:
            selectCircle(source, sortOnly);
            break;
        case LINKS:
            selectLinks(source, sortOnly);
            break;
        case CENTER:
        default:
            selectCenter(source, sortOnly);
            break;
        }
    }

    @Override
    public Integer getMouseOverItem() {
        // An arrow under the mouse takes priority. Otherwise the selection's document is used,
        // which is null for a coordinate-based selection.
        return mouseOverLinkId != null ? mouseOverLinkId : selection.getDocId();
    }

    @Override
    public void highlightMouseOverItem(CoordPoint coord) {
        setCurrentDoc(getMouseOverItem());
        renderOverlayShapes();
        display.getGraphics().update();
    }

    @Override
    public void unhighlightItems() {
        mouseOverLinkId = null;
        mouseOverCircle = null;
        renderOverlayShapes();
        display.getGraphics().update();
    }

    private void setCurrentDoc(final Integer docId) {
        // Each call takes a new request number, and only the newest one may set the current
        // document. For example, hovering over A and then B gives requests 1 and 2. When A's
        // result arrives, 1 ≠ 2, so it is dropped.
        final int request = ++currentDocRequest;
        if (docId == null) {
            // A null id clears the current document at once, and the increment above also makes
            // any lookup still in flight stale.
            documents.setCurrent(null);
        } else {
            documents.query(new int[] { docId.intValue() }, display, new QueryHandler<DocumentDTO>() {
                @Override
                public void onResult(List<DocumentDTO> results) {
                    if (request != currentDocRequest) {
                        return;
                    }
                    DocumentDTO document = documents.getById(docId);
                    documents.setCurrent(document);
                }

                @Override
                public void onFailure(Throwable e) {
                    // We couldn't set the current doc. There's nothing to do
                }

                @Override
                public boolean isCancelled() {
                    // Cancelled once a newer lookup has been requested.
                    return request != currentDocRequest;
                }
            });
        }
    }

    @Override
    public void onTopTenPageChanged(TopTenPageChangedEvent event) {
        if (viewport.getViewport() == null) {
            return; // Nothing to do before the initial viewport is set
        }

        // Only a circle selection of type LINKS takes the page's items as its arrow targets. The
        // type is read from the selection model, not from this layer's field.
        if (contentItemSelectionModel.getCurrentSelection() instanceof CircleSelection) {
            CircleSelection sel = (CircleSelection) contentItemSelectionModel.getCurrentSelection();
            if (sel.getSelectionType() == CircleSelection.SelectionType.LINKS) {
                linkedItems = event.getItems();
                renderOverlayShapes();
                display.getGraphics().update();
            }
        }
    }

    @Override
    public void onViewportChanged(ViewportChangedEvent event) {
        // Shapes are sized from the pixel box at the view center, so they are recomputed whenever
        // the viewport changes.
        renderOverlayShapes();
    }

    private int[] toIntArray(List<int[]> integerList) {
        // Each loop step replaces intArray with the next list element, so the result is the list's
        // last array.
        int[] intArray = new int[integerList.size()];
        for (int i = 0; i < integerList.size(); i++) {
            intArray = integerList.get(i);
        }
        return intArray;
    }

}
