/*
 * Draws the nested contour polygons of an opened map as a viewport layer, and handles hovering
 * over, clicking and selecting them. A map-opened event supplies a parent-id table that becomes a
 * tree of Contour nodes; each node's depth sets its z-index. Viewport requests and changes query
 * the shared contour collection, and the results feed updateVisibleContours, which creates, reuses
 * or hides each node's shape. Mouse moves pick the hovered contour by walking the tree. A click
 * fires a selection event, which this layer handles by querying the contour's documents and
 * outlining it. Time stamps drop results from superseded queries.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.gwt.user.client.ui.HTML;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ChangeViewportHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.event.RequestViewportEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.mvp.viewport.elevation.ElevationColorLevel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.ContourSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.GeomUtils;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.ContourDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DisclosureRange;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Event handlers other than the preferences handler are registered only in onBind, and mouse
 * handling does nothing until a map has been opened and the tree root exists.
 */
@Singleton
public class ContourLayer extends AbstractLayer implements
                                               ViewportChangedHandler, ChangeViewportHandler,
                                               MapOpenedEventHandler, DocSelectionHandler,
                                               ChangeSelectionHandler {

    private static Logger logger = Logger.getLogger(ContourLayer.class.getName());

    private final Resources rc;
    private final UIMessages messages;
    private final ContentItemSelectionModel contentItemSelectionModel;
    /**
     * Shared cache of contour DTOs: the source of viewport queries, document queries, getById
     * lookups and the base elevation used for colouring.
     */
    private final DTOCollection<ContourDTO> contours;
    /**
     * Maps a contour elevation, relative to a base elevation and ContourDTO.MAX_ELEVATION, to a
     * gradient level for colorByLevel.
     */
    private final ElevationColorLevel elevationLevel;
    /**
     * Overlay outline for the selected contour, drawn at the overlay z-index with twice the
     * contour line width.
     */
    private final PolyShape selectionContourShape;
    /**
     * Overlay outline for the hovered contour, built the same way as the selection outline but
     * with the highlight colours.
     */
    private final PolyShape highlightedContourShape;
    /**
     * z-index of the tree root; each level of nesting adds one, so deeper contours draw above
     * their parents.
     */
    private final int contourBaseZIndex;
    // in pixels
    private final int contourLineWidth;
    private final Preferences prefs;

    /**
     * Tree node for one contour id. dto is filled in the first time the id appears in a
     * visible-contour result and is kept afterwards. shape is created on first visibility and
     * reused. The root has a null id and never gets a dto.
     */
    private static class Contour {
        Integer id;
        Contour parent;
        List<Contour> children;
        PolyShape shape;
        int zIndex;
        ContourDTO dto;
    }

    // all contours (even sub-viewport)
    private Map<Integer, Contour> contourMap = new HashMap<Integer, Contour>();
    // hierarchy of contours (even sub-viewport), root with id=null
    private Contour root;
    /**
     * Hover tolerance factor; the allowed distance is this value times the larger side of one
     * pixel's coordinate box times (contourLineWidth + 1).
     */
    @Inject
    @Named("cmp")
    private double contourMouseProximity = 1; // 1 pixel
    /**
     * When false, onBind registers no handlers, so the layer never receives viewport, map or
     * selection events.
     */
    @Inject
    @Named("rcl")
    private boolean render = true;

    // selected entity
    private ContourSelection selection = null;
    /**
     * Contour under the pointer, as found by onMouseMove; click, double click and highlighting act
     * on it.
     */
    private ContourDTO mouseOverItem;
    private ContourDTO highlightedItem; // may differ from mouseOverItem cause of contour hiding
    /**
     * Nearest boundary point of the hovered contour; it is used only in the tooltip log message.
     */
    private CoordPoint mouseOverCoord;

    // used to assume that onViewportChanged() event is not for map initialization but
    // for user-initiated change
    private boolean pendingViewportChanged;

    // chronological IDs of queries to prevent a race condition
    private long lastVisibleQueryStamp;
    /**
     * A handler counts as cancelled only when a later stamp is strictly greater, so two queries
     * started in the same millisecond both deliver results.
     */
    private long lastDocQueryStamp;

    // ids of all contours within current viewport
    private HashSet<Integer> visibleIds = new HashSet<Integer>();

    // contours within last-queried viewport
    private List<ContourDTO> viewportContours;

    // current visible contours, ordered by z-index
    private SortedSet<Contour> visibleContours = new TreeSet<Contour>(new Comparator<Contour>() {
        // Orders nodes by depth first, so parents come before children. The id tie-break keeps
        // distinct nodes of the same depth from being merged as duplicates by the TreeSet. A
        // node's zIndex must not change while it is in the set.
        @Override
        public int compare(final Contour o1, final Contour o2) {
            if (o1.zIndex != o2.zIndex)
                return o1.zIndex - o2.zIndex;
            // disambiguate having same level
            return o1.id - o2.id;
        }
    });

    private Integer selBorderColor;
    private Integer hlFillColor = null;  // transparent
    private Integer hlBorderColor;

    /**
     * Border colours are read from the preferences before the overlay shapes are built. The
     * preferences handler is registered here rather than in onBind, so it works even when
     * rendering is off.
     */
    @Inject
    public ContourLayer(UIMessages messages, EventBus eventBus, DispatchAsync dispatcher,
                        ViewportDisplay display, MainDisplay mainDisplay, Resources rc,
                        ViewportModel viewport, ContentItemSelectionModel contentItemSelectionModel,
                        DTOCollection<ContourDTO> contours, ElevationColorLevel elevationLevel,
                        Preferences prefs, @Named("ovrzi") int overlayZIndex,
                        @Named("clw") int contourLineWidth, @Named("cbzi") int contourBaseZIndex) {

        super(eventBus, dispatcher, display, viewport, mainDisplay);
        this.rc = rc;
        this.messages = messages;
        this.prefs = prefs;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.contours = contours;
        this.elevationLevel = elevationLevel;
        this.contourLineWidth = contourLineWidth;
        this.contourBaseZIndex = contourBaseZIndex;

        // Must run before the overlay shapes are built, since they take selBorderColor and
        // hlBorderColor as stroke colours.
        updateColors(prefs);

        // Both overlays start with no coordinates and hidden. showSelectionShape and
        // highlightMouseOverItem add them to the graphics the first time they are needed.
        selectionContourShape = new PolyShape(overlayZIndex, (int[][]) null, null, selBorderColor,
                                              2 * contourLineWidth, false, true, false);
        highlightedContourShape = new PolyShape(overlayZIndex, (int[][]) null, hlFillColor,
                                                hlBorderColor, 2 * contourLineWidth, false, true, false);
        selectionContourShape.setVisible(false);
        highlightedContourShape.setVisible(false);
        // When the colour scheme changes, recolours both overlays and every visible contour, using
        // the same fill and line rules as updateVisibleContours.
        eventBus.addHandler(PreferencesChangedEvent.TYPE, new PreferencesChangedEvent.Handler() {
            @Override
            public void onPreferencesChanged(final PreferencesChangedEvent event) {
                if (event.isColorSchemeChanged()) {
                    updateColors(prefs);
                    selectionContourShape.setStrokeColor(selBorderColor);
                    highlightedContourShape.setFillColor(hlFillColor);
                    highlightedContourShape.setStrokeColor(hlBorderColor);
                    for (Contour contour : visibleContours) {
                        // The first contour in the collection's iteration order is the base that
                        // elevation levels are measured from.
                        int baseElevation = contours.iterator().next().getElevation();
                        int lineColor = toColor(prefs.getColorScheme().CONTOUR_COLOR());
                        int level = elevationLevel.level(contour.dto.getElevation(),
                                                         baseElevation, ContourDTO.MAX_ELEVATION);
                        int fillColor = colorByLevel(level, contour.dto.isIncreasing());
                        contour.shape.setFillColor(fillColor);
                        contour.shape.setStrokeColor(lineColor);
                    }
                }
            }
        });
    }

    /**
     * Only the border colours follow the scheme; hlFillColor stays null.
     */
    private void updateColors(final Preferences prefs) {
        selBorderColor = toColor(prefs.getColorScheme().SELECTED_COLOR());
        hlBorderColor = toColor(prefs.getColorScheme().HIGHLIGHTED_COLOR());
    }

    @Override
    void onBind() {
        // Leaves all event handlers unregistered when rendering is disabled.
        if (!render)
            return;
        eventBus.addHandler(ViewportChangedEvent.TYPE, this);
        eventBus.addHandler(ChangeViewportEvent.TYPE, this);
        eventBus.addHandler(DocSelectionEvent.TYPE, this);

        eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
        eventBus.addHandler(MapOpenedEvent.TYPE, this);
    }

    //////////////////////////// Internals ////////////////////////////////////
    private int colorByLevel(final int level, final boolean increasing) {
        // Increasing contours use the gradient entry for their own level. Decreasing ones use the
        // entry one below, and level 0 falls back to the map background. For example, level 3
        // gives CONTOUR_GRADIENT3 when increasing and CONTOUR_GRADIENT2 when decreasing.
        if(increasing) {
            return prefs.getColor("CONTOUR_GRADIENT" + level);
        } else {
            if (level == 0)
                return prefs.getColor("MAP_BACKGROUND_COLOR");
            else
                return prefs.getColor("CONTOUR_GRADIENT" + (level - 1));
        }
    }


    /**
     * Returns the deepest visible contour whose polygon holds coord, or null. Children that were
     * never fetched (no dto) are searched through without a geometry test, and their siblings are
     * still tried. A child that was fetched but is now hidden still takes part in the polygon
     * test.
     */
    private Contour findContainingContour(final Contour parent, final CoordPoint coord) {
        if (parent.children != null) {
            for (Contour child : parent.children) {
                if (child.dto == null) {
                    Contour container = findContainingContour(child, coord);
                    if (container != null)
                        return container;
                } else if (child.dto.getBoundingBox().contains(coord)) {
                    // The bounding box is a cheap test before the polygon test. Once a polygon
                    // holds coord, no sibling is tried.
                    if (GeomUtils.inside(child.dto.getCoordinates(), coord)) {
                        // Finds the deepest visible node inside this child, or the child itself
                        // when it is visible.
                        Contour container = findContainingContour(child, coord);
                        if (container != null)
                            return container;
                        break;
                    }
                }
            }
        }
        // The root's id is null and never appears among the visible ids, so a search that finds
        // nothing below the root yields null.
        if (parent != null && visibleIds.contains(parent.id))
            return contourMap.get(parent.id);
        return null;
    }

    /**
     * findNearestChild uses this count to decide whether to look below hidden children.
     */
    private int countVisibleDirectChildren(final Contour parent) {
        int count = 0;
        List<Contour> children = parent.children;
        if (children != null) {
            for(Contour child : children) {
                if (!visibleIds.contains(child.id)) continue;
                count += 1;
            }
        }
        return count;
    }

    /**
     * Returns the visible direct child whose boundary is closest to coord. It descends into hidden
     * children only when no direct child is visible, and takes their nearest visible descendants
     * instead. Each squareDistance call overwrites nearest, so afterwards it may hold the point
     * for a different contour than the one returned, and callers measure the result again.
     */
    private Contour findNearestChild(final Contour parent, final CoordPoint coord,
                                     final CoordPoint nearest) {
        double minDist = Double.MAX_VALUE;
        Contour best = null;
        final int childCount = countVisibleDirectChildren(parent);
        List<Contour> children = parent.children;
        if (children != null) {
            for (Contour child : children) {
                if (visibleIds.contains(child.id)) {
                    final double dist = GeomUtils.squareDistance(child.dto.getCoordinates(), coord,
                                                                 nearest);
                    if (dist < minDist) {
                        minDist = dist;
                        best = child;
                    }
                } else if (childCount == 0) {
                    // The recursion has left nearest pointing at its own candidates, so the
                    // descendant's distance is measured again here.
                    final Contour descendant = findNearestChild(child, coord, nearest);
                    if (descendant != null) {
                        final double dist = GeomUtils.squareDistance(
                                descendant.dto.getCoordinates(), coord, nearest);
                        if (dist < minDist) {
                            minDist = dist;
                            best = descendant;
                        }
                    }
                }
            }
        }
        return best;
    }

    @Override
    public boolean onDoubleClick(final CoordPoint coord) {
        // Only navigation mode reacts. A double click on a hovered contour asks for the viewport
        // to zoom to the contour's bounding box and reports the click as handled.
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION)
            return false;
        if (mouseOverItem != null) {
            eventBus.fireEvent(new RequestViewportEvent(mouseOverItem.getBoundingBox()));
            return true;
        }
        return false;
    }

    @Override
    public boolean onClick(final CoordPoint coord) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION)
            return false;
        // Highlights the contour with its tooltip before firing the selection. When the layer is
        // bound, the resulting event comes back to onChangeSelection, which queries the contour's
        // documents.
        if (mouseOverItem != null) {
            ThemescapeAnalytics.trackEvent("di-themescape-map", "contour-selected");
            highlightMouseOverItem(coord);
            Selection newSelection = new ContourSelection(mouseOverItem.getId());
            eventBus.fireEvent(new ChangeSelectionEvent(newSelection, Selection.Source.UI));
            return true;
        }
        return false;
    }

    @Override
    public void onMouseOut() {
        super.onMouseOut();
        // Clearing the hovered item makes later clicks do nothing until the pointer hovers a
        // contour again. The current highlight is left as it is.
        mouseOverItem = null;
    }

    /**
     * Sets up the document sort, which is told whether the selection comes from history, and then
     * queries the document ids for this single contour. On success, the documents are read from
     * the contour DTO passed in, not from the result list, and handed to the selection model
     * together with the source and the sortOnly flag.
     */
    private void selectContour(final ContourDTO contour, final Selection.Source source,
                               final boolean sortOnly) {

        logger.fine("Querying docs for contour id=" + contour.getId());
        boolean fromHistory = (source == Selection.Source.HISTORY);
        contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);
        lastDocQueryStamp = System.currentTimeMillis();
        contours.queryDocIds(new int[] { contour.getId() }, display, new QueryHandler<ContourDTO>() {
            // Captured right after lastDocQueryStamp is set, so any later selectContour call makes
            // this handler's result and error be ignored.
            long queryStamp = lastDocQueryStamp;
            @Override
            public void onResult(final List<ContourDTO> results) {
                if (isCancelled())
                    return;
                RemoteSet<ContentItemDTO> items = contour.getMany();
                logger.fine("Got " + items.getCount() + " docs for contour " + contour.getId());
                Selection selection = new ContourSelection(contour.getId());
                contentItemSelectionModel.select(selection, items, source, null, sortOnly);
            }

            @Override
            public void onFailure(final Throwable e) {
                if (isCancelled())
                    return;
                logger.log(Level.SEVERE, "Error", e);
                eventBus.fireEvent(new ServerErrorEvent(e));
            }

            @Override
            public boolean isCancelled() {
                return lastDocQueryStamp > queryStamp;
            }
        });
    }

    @Override
    public boolean onMouseMove(final CoordPoint coord,
                               final boolean shift /* not used */, final boolean ctrl /* not used */,
                               final boolean alt /* not used */) {
        // Before a map is opened there is no tree to search.
        if (root == null)
            return false;
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION)
            return false;
        // Hover state is reset before the search, so every later exit that finds nothing leaves
        // nothing hovered.
        mouseOverItem = null;
        mouseOverCoord = null;
        // gets contour which contains coord
        final Contour container = findContainingContour(root, coord);
        Contour best = null;
        double minDistSq;
        if (container != null) {
            // compute distance to its boundaries
            final CoordPoint containerPt = new CoordPoint(0, 0);
            // The pointer is inside this contour, so the distance to its own border competes with
            // the distances to the borders of its children. Example: a container distance of 4 and
            // a child distance of 9 (both squared) picks the container.
            final double containerDist = GeomUtils.squareDistance(container.dto.getCoordinates(),
                                                                  coord, containerPt);
            // gets nearest child
            final CoordPoint childPt = new CoordPoint(0, 0);
            final Contour nearestChild = findNearestChild(container, coord, childPt);
            // compute distance to its boundaries
            final double childDist = nearestChild != null ? GeomUtils.squareDistance(
                    nearestChild.dto.getCoordinates(), coord, childPt) : Double.MAX_VALUE;
            // gets nearest object (depth or child by intuition)
            if (childDist < containerDist) {
                best = nearestChild;
                minDistSq = childDist;
                mouseOverCoord = childPt;
            } else {
                best = container;
                minDistSq = containerDist;
                mouseOverCoord = containerPt;
            }
        } else {
            // gets nearest child
            final CoordPoint childPt = new CoordPoint(0, 0);
            // Outside every visible contour, only the top-level visible contours (or their nearest
            // visible descendants) are candidates.
            best = findNearestChild(root, coord, childPt);
            if (best == null)
                return false;
            // compute distance to its boundaries
            minDistSq = GeomUtils.squareDistance(best.dto.getCoordinates(), coord, childPt);
            mouseOverCoord = childPt;
        }
        // check mouse coord proximity to nearest contour for hiding tooltip
        CoordBox pixel = computePixelBox();
        // hide tooltip if too distant child or parent (no way to drill down in container)
        final double minDist = Math.sqrt(minDistSq);
        // Distances are in coordinates, so the tolerance is scaled by one pixel's size. Example:
        // with a pixel box of 2 by 3 units, proximity 1 and line width 1, the limit is 1 × 3 × 2 =
        // 6, so a squared distance of 25 (distance 5) still counts as hovering.
        if (minDist > contourMouseProximity * Math.max(pixel.getWidth(), pixel.getHeight())
                                                       * (contourLineWidth + 1))
            best = null;
        if (best == null) {
            mouseOverCoord = null;
            // Clears the pointer cursor when nothing is hovered; the hovered case sets it below.
            display.asWidget().getElement().getStyle().clearCursor();
            return false;
        }
        display.getCursorStyle().setValue(rc.style().cursorPointer());
        mouseOverItem = best.dto;
        return true;
    }

    /**
     * Highlights a contour without a tooltip. Passing null removes the hover outline.
     */
    private void setHighlightedContour(final ContourDTO contour) {
        mouseOverItem = contour;
        highlightMouseOverItem(null);
    }

    /**
     * Moves the selection outline to the contour's polygon. The shape is added to the graphics
     * only while it has no display, so it is never added twice.
     */
    private void showSelectionShape(final ContourDTO contour) {
        selectionContourShape.setCoords(new int[][] { contour.getCoordinates() });
        selectionContourShape.setVisible(true);
        if (selectionContourShape.getDisplay() == null) {
            display.getGraphics().add(selectionContourShape);
        }
    }

    @Override
    public void highlightMouseOverItem(final CoordPoint coord) {
        // Compares by reference. Re-highlighting the same item does nothing, and that includes not
        // showing the tooltip again.
        if (highlightedItem == mouseOverItem)
            return;
        display.hideTooltip(true);
        highlightedItem = mouseOverItem;
        if (highlightedItem != null) {
            int[][] coords = new int[][]{ highlightedItem.getCoordinates() };
            highlightedContourShape.setCoords(coords);
            highlightedContourShape.setVisible(true);
            if(highlightedContourShape.getDisplay() == null) {
                display.getGraphics().add(highlightedContourShape);
            }
        } else {
            highlightedContourShape.setVisible(false);
        }
        display.getGraphics().update();

        // update tooltip
        if (coord != null && highlightedItem != null) {
            logger.info("Contour: " + highlightedItem.getId()
                                + ", nearest contour point: " + mouseOverCoord);
            final HTML popup = new HTML(messages.viewportContourTooltip(
                    highlightedItem.getDocCount()));
            display.showTooltip(coord, popup, null); // contour tooltip but not match tooltip
        }
    }

    @Override
    public Object getMouseOverItem() {
        return mouseOverItem;
    }

    @Override
    public void unhighlightItems() {
        // Clearing highlightedItem as well means the next highlightMouseOverItem call is not
        // skipped by the same-item check.
        highlightedItem = mouseOverItem = null;
        display.hideTooltip(true);
        highlightedContourShape.setVisible(false);
        display.getGraphics().update();
    }

    /**
     * Gives each node base plus depth. Example: with base 100, the root gets 100, top-level
     * contours 101 and their children 102.
     */
    private void assignZIndex(final Contour parent, final int zIndex) {
        parent.zIndex = zIndex;
        if (parent.children == null)
            return;
        for (Contour child : parent.children)
            assignZIndex(child, zIndex + 1);
    }

    /**
     * parentIds maps each contour id to its parent id, where null or -1 means top level. The tree
     * is rebuilt from scratch. A node is created the first time its id appears, whether as parent
     * or as child, so the order of the map's entries does not matter. The root is kept under the
     * null key, which HashMap allows.
     */
    private void buildHierarchy(final Map<Integer, Integer> parentIds) {
        contourMap = new HashMap<Integer, Contour>(parentIds.size());
        for (int id : parentIds.keySet()) {
            Integer parentId = parentIds.get(id);
            if (parentId != null && parentId == -1)
                parentId = null;
            Contour parent = contourMap.get(parentId);
            if (parent == null) {
                parent = new Contour();
                parent.id = parentId;
                contourMap.put(parentId, parent);
            }
            Contour child = contourMap.get(id);
            if (child == null) {
                child = new Contour();
                child.id = id;
                contourMap.put(id, child);
            }
            child.parent = parent;
            if (parent.children == null)
                parent.children = new ArrayList<Contour>();
            parent.children.add(child);
        }
    }

    /**
     * The order matters. The tree and z-indexes must exist before updateVisibleContours looks up
     * nodes and builds shapes at their z-index. The initial DTOs go into the collection first,
     * because colouring takes the base elevation from it. A selection that arrived before the map
     * was opened is restored afterwards with the HISTORY source.
     */
    @Override
    public void onMapOpened(final MapOpenedEvent event) {
        buildHierarchy(event.getResult().getContourParentIds());
        root = contourMap.get(null);
        assert root != null;
        assignZIndex(root, contourBaseZIndex);
        // initially-cached contours
        ContourDTO[] initial = event.getResult().getInitialContours();
        if (initial != null) {
            logger.info("Got " + initial.length + " contours. Populating collection...");
            for (ContourDTO dto : initial)
                contours.add(dto, false);
            // don't force layer update... show visible contours now
            updateVisibleContours(Arrays.asList(initial), true);
            logger.info("Initial contour collection populated");
        }
        // fetch selected contour (if any)
        if (selection != null) {
            ContourDTO contour = contours.getById(selection.getContourId());
            if (contour != null) {
                selectContour(contour, Selection.Source.HISTORY, false);
                showSelectionShape(contour);
            }
        }
    }

    // shows/hides contours, creating or reusing their shapes
    private void updateVisibleContours(final List<ContourDTO> list, final boolean initial) {
        // Makes the visible set equal the given list, except that draft shapes are kept. It then
        // decides which shapes are filled.
        Set<Integer> newVisibleIds = new HashSet<Integer>();
        // add if absent
        for (ContourDTO dto : list) {
            // remember id
            newVisibleIds.add(dto.getId());
            // already attached?
            if (visibleIds.contains(dto.getId()))
                continue;
            Contour contour = contourMap.get(dto.getId());
            // Every id returned by a query must appear in the parent table received when the map
            // was opened.
            assert contour != null;
            contour.dto = dto;
            // add
            visibleContours.add(contour);
            visibleIds.add(dto.getId());
            // create shape
            int baseElevation = contours.iterator().next().getElevation();
            int lineColor = toColor(prefs.getColorScheme().CONTOUR_COLOR());
            int level = elevationLevel.level(dto.getElevation(), baseElevation, ContourDTO.MAX_ELEVATION);
            int fillColor = colorByLevel(level, dto.isIncreasing());
            // A shape is created once per contour and then only recoloured and shown again, so the
            // graphics never hold two shapes for one contour.
            if (contour.shape == null) {
                contour.shape = new PolyShape(contour.zIndex, new int[][] { dto.getCoordinates() },
                                              fillColor, lineColor, contourLineWidth, false, false, initial);
                display.getGraphics().add(contour.shape);
            } else {
                // reuse existing shape
                contour.shape.setFillColor(fillColor);
                contour.shape.setStrokeColor(lineColor);
            }
            contour.shape.setVisible(true);
        }
        // remove if too optimistic
        Iterator<Contour> iter = visibleContours.iterator();
        while (iter.hasNext()) {
            Contour contour = iter.next();
            // Contours still listed, and shapes reporting isDraft(), stay visible.
            if (newVisibleIds.contains(contour.id) || contour.shape.isDraft())
                continue;
            // remove
            iter.remove();
            visibleIds.remove(contour.id);
            assert contour.shape != null;
            contour.shape.setVisible(false);
        }
        // Walking in z order, separately for increasing and decreasing contours, a contour whose
        // fill colour matches the previous one of the same direction but whose elevation differs
        // is drawn as an outline only. Example: increasing contours at elevations 10 and 20 that
        // both map to gradient level 2 leave the second unfilled. The -1 start values make the
        // first contour of each direction filled.
        int lastIncreasingFill = -1;
        int lastIncreasingElevation = -1;
        int lastDecreasingFill = -1;
        int lastDecreasingElevation = -1;
        for (Contour contour : visibleContours) {
            assert contour.shape != null;
            if (contour.dto.isIncreasing()) {
                if (lastIncreasingFill == contour.shape.getFillColor()
                                    && contour.dto.getElevation() != lastIncreasingElevation)
                    contour.shape.setFilled(false);
                else
                    contour.shape.setFilled(true);
                lastIncreasingFill = contour.shape.getFillColor();
                lastIncreasingElevation = contour.dto.getElevation();
            } else {
                if (lastDecreasingFill == contour.shape.getFillColor()
                                    && contour.dto.getElevation() != lastDecreasingElevation)
                    contour.shape.setFilled(false);
                else
                    contour.shape.setFilled(true);
                lastDecreasingFill = contour.shape.getFillColor();
                lastDecreasingElevation = contour.dto.getElevation();
            }
        }
    }

    // we use queried-contours before 1st ViewportChangedEvent
    @Override
    public void onChangeViewport(final ChangeViewportEvent event) {
        // Flags that the next ViewportChangedEvent results from this request, and starts fetching
        // for the target window right away instead of waiting for that event.
        pendingViewportChanged = true;
        fetchVisibleContours(event.getViewportWindow(), event.getDisclosureRange());
    }

    @Override
    public void onViewportChanged(final ViewportChangedEvent event) {
        // If the earlier fetch has already returned, its stored results are applied here. If it
        // has not, clearing the flag makes its result handler apply the results directly when they
        // arrive, so either order works.
        if (pendingViewportChanged) {
            // use earlier-fetched results
            if (viewportContours != null) {
                updateVisibleContours(viewportContours, false);
                viewportContours = null;
            }
            pendingViewportChanged = false;
        } else {
            // fetch for current viewport
            fetchVisibleContours(viewport.getViewport(), viewport.getDisclosureRange());
        }
    }

    // fetch contours in current viewport
    private void fetchVisibleContours(final CoordBox window, final DisclosureRange disclosure) {
        // keep selected and already fetched?
        final ContourDTO selectedAndFetched = (selection != null) ? contours.getById(selection
                                                                                     .getContourId())
                                                                 : null;
        // proceed
        lastVisibleQueryStamp = System.currentTimeMillis();
        // selectedAndFetched records whether the selected contour was already cached before this
        // query. The result handler defers the results while a requested viewport change is
        // pending; otherwise it applies them at once.
        contours.queryVisibleItems(window, disclosure, true, mainDisplay, new QueryHandler<ContourDTO>() {
            private long queryStamp = lastVisibleQueryStamp;

            @Override
            public void onResult(final List<ContourDTO> results) {
                if (isCancelled())
                    return;
                // selection was added to collection by collection and not yet fetched by us?
                if (selection != null && selectedAndFetched == null) {
                    // The selected contour became available only through this query, so its
                    // selection is restored as if it came from history and the outline is shown.
                    ContourDTO contour = contours.getById(selection.getContourId());
                    if (contour != null) {
                        selectContour(contour, Selection.Source.HISTORY, false);
                        showSelectionShape(contour);
                    }
                }
                // update
                if (pendingViewportChanged)
                    viewportContours = results; // assume user-initiated change
                else
                    updateVisibleContours(results, false);
            }

            @Override
            public void onFailure(final Throwable e) {
                if (isCancelled())
                    return;
                logger.log(Level.SEVERE, "Error", e);
                eventBus.fireEvent(new ServerErrorEvent(e));
            }

            @Override
            public boolean isCancelled() {
                // Results from any older fetch are dropped once a newer fetch has started.
                return lastVisibleQueryStamp > queryStamp;
            }
        });
    }

    @Override
    public void onDocSelection(final DocSelectionEvent event) {
    }

    @Override
    public void onChangeSelection(final ChangeSelectionEvent event) {
        if (event.getSelection() instanceof ContourSelection) {
            // The selection is kept even when the contour is not cached yet, so onMapOpened or a
            // later fetch result can restore it.
            selection = (ContourSelection) event.getSelection();
            ContourDTO contour = contours.getById(selection.getContourId());
            if (contour != null) {
                selectContour(contour, event.getSelectionSource(), event.isSortOnly());
                showSelectionShape(contour);
            }
        } else {
            // Any other kind of selection clears the contour highlight and hides the selection
            // outline.
            setHighlightedContour(null);
            selection = null;
            selectionContourShape.setVisible(false);
        }
    }
}
