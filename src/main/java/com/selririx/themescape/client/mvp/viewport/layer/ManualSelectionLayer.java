/*
 * Lets the user select content items by dragging a rectangle or drawing a freehand polygon on the
 * map, or by clicking near one item, while the map is in one of the two manual selection mouse
 * modes. Mouse handlers draw the outline shape, and on release send a box, polygon or single-item
 * query to the server. Shift adds to and Alt subtracts from the current manual selection through a
 * CombineSets call. Each selection's steps are kept as a QueryChain in queryCache, keyed by the
 * refid of its result set. onChangeSelection replays that chain as a SerialAction when the
 * server-side set has expired.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay.MouseMode;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.ManualSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.Selection.Source;
import com.selririx.themescape.client.utils.GeomUtils;
import com.selririx.themescape.client.utils.SpatialIndex;
import com.selririx.themescape.client.utils.SpatialIndex.SpatialItem;
import com.selririx.themescape.shared.CombinedAction;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.AbstractMapAction;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.CombineSets.CombineMode;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.QueryBoxContentItems;
import com.selririx.themescape.shared.rpc.QueryPolygonContentItems;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;
import com.selririx.themescape.shared.rpc.SerialAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Layer that allows selection by drawing an area onto the map.
 *
 */
@Singleton
public class ManualSelectionLayer extends AbstractLayer implements ChangeSelectionHandler {

    private static Logger logger = Logger.getLogger(ManualSelectionLayer.class.getName());

    /**
     * One step of a manual selection: the server action that yields a set, and how that set
     * combines with the result of the steps before it; a null mode means the step replaces them.
     */
    private static class ManualQuery {
        MapAction action;
        CombineSets.CombineMode mode;
        public ManualQuery(MapAction action, CombineSets.CombineMode mode) {
            this.action = action;
            this.mode = mode;
        }
    }

    /**
     * All steps that built a manual selection, plus its result. It is cached under the refid of that
     * result, so it can be replayed once the result expires; a later step works on a copy.
     */
    private static class QueryChain {
        LinkedList<ManualQuery> list = new LinkedList<ManualQuery>();
        RemoteSet<ContentItemDTO> result;
        /**
         * A chain with no result yet counts as expired, so it is replayed rather than read.
         */
        boolean isExpired() {
            return result == null || result.isExpired();
        }
        int size() { return list.size(); }
    }

    /**
     * Field injection runs after the constructor, so 8 is only the value until the bound "dps"
     * value is set; findNearest scales the pick area by it.
     */
    @Inject
    @Named("dps")
    private int docParticleSize = 8;

    private final DTOCollection<DocumentDTO> documents;
    private final SpatialIndex<Integer> spatialIndex;

    private final ContentItemSelectionModel contentItemSelectionModel;
    private final PolyShape manualSelectionShape;
    private final UIMessages messages;
    private final Resources rc;
    private final int freeSelectionStep;

    /**
     * Number of ints, not points, written to freePolyCoords during the current freehand drag; two
     * per point, so 6 means three points.
     */
    private int freeSelectionPointsUsed = 0;

    /**
     * Map coordinate of the current press, or null when no drag is in progress; onMouseUp acts
     * only when it is set and clears it afterwards.
     */
    private CoordPoint mouseDown;
    /**
     * Maps the string form of a result RemoteSet to the chain that produced it; only a replay in
     * onChangeSelection removes an entry, and the replayed chain is then stored under its new
     * refid.
     */
    private Map<String,QueryChain> queryCache = new HashMap<String,QueryChain>();
    /**
     * Flat x,y buffer for the freehand outline; two ints per point for up to
     * maxFreeSelectionPoints points, plus room for the sentinel written after the last pair.
     */
    private int[] freePolyCoords;
    private final BaseDisplay progressDisplay;

    @Inject
    public ManualSelectionLayer(EventBus eventBus, DispatchAsync dispatcher, Preferences prefs,
            ViewportDisplay display, MainDisplay mainDisplay, BaseDisplay progressDisplay,
            Resources rc, UIMessages messages, ViewportModel viewport, DTOCollection<DocumentDTO> documents,
            ContentItemSelectionModel contentItemSelectionModel, @Named("mfsp") int maxFreeSelectionPoints,
            @Named("fss") int freeSelectionStep, SpatialIndex<Integer> spatialIndex, @Named("ovrzi") int overlayZIndex) {
		super(eventBus, dispatcher, display, viewport, mainDisplay);
		this.documents = documents;
        this.spatialIndex = spatialIndex;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.messages = messages;
        this.progressDisplay = progressDisplay;
        this.rc = rc;
        Integer color = toColor(prefs.getColorScheme().HIGHLIGHTED_COLOR());
        Integer fillColor = toColor(prefs.getColorScheme().AREA_SELECTION_FILL_COLOR());
        // The outline starts with no coordinates and hidden; onMouseMove gives it coordinates,
        // makes it visible and adds it to the graphics the first time it is shown.
        this.manualSelectionShape = new PolyShape(overlayZIndex, (int[][])null, fillColor, color, 2, true, true, false);
        this.manualSelectionShape.setVisible(false);
        this.freePolyCoords = new int[maxFreeSelectionPoints * 2 + 2];
        this.freeSelectionStep = freeSelectionStep;
    }

    @Override
    void onBind() {
        eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
    }

    @Override
    public void onChangeSelection(final ChangeSelectionEvent event) {
        // Other kinds of selection only need a redraw, because the outline or highlight of this
        // layer may have to disappear.
        if (!(event.getSelection() instanceof ManualSelection)) {
            display.getGraphics().update();
            return;
        }

        final ManualSelection manualSelection = (ManualSelection)event.getSelection();

        // The event is tracked by the mouse mode at the time the event arrives; in any other mode
        // nothing is tracked.
        if (display.getMouseMode().getValue() == MouseMode.SIMPLE_SELECTION) {
			ThemescapeAnalytics.trackEvent("di-themescape-map", "rectangle-selected");
		} else if (display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
			ThemescapeAnalytics.trackEvent("di-themescape-map", "freeform-selected");
		}

        boolean fromHistory = event.getSelectionSource() == Source.HISTORY;
        contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);
        display.getGraphics().update();
        final String refid = manualSelection.getRefid();
        final QueryChain queryChain = queryCache.get(refid);
        // The cached set has expired on the server, so the stale entry is dropped and all the
        // steps are rerun as one serial action to rebuild an equivalent set under a new refid.
        if (queryChain != null && queryChain.isExpired()) {
            queryCache.remove(refid);
            final SerialAction<ContentItemDTO> action = createChainAction(queryChain);
            dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(mainDisplay) {

                long timestamp = System.currentTimeMillis();

                @Override
                public void onFailure(Throwable caught) {
                    logger.log(Level.SEVERE, "Action failed " + action, caught);
                    eventBus.fireEvent(new ServerErrorEvent(caught));
                }

                @Override
                public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                    // The timestamp is taken when the request is sent; if the user made another
                    // selection while it was running, this late result is discarded.
                    if (contentItemSelectionModel.isSelectionNewerThan(timestamp)) {
                        return;
                    }
                    String refid = result.getRemoteSet().toString();
                    queryCache.put(refid, queryChain);
                    queryChain.result = result.getRemoteSet();
                    ManualSelection manualSelection = new ManualSelection(refid);
                    contentItemSelectionModel.select(manualSelection, result.getRemoteSet(), event.getSelectionSource(), null, event.isSortOnly());
                }
            });
        } else if (queryChain == null){
            // With no chain the selection is empty; a non-null refid means a chain that is no
            // longer cached, so the expired message is shown, while a null refid gives an empty
            // selection with no message.
            contentItemSelectionModel.select(manualSelection, RemoteSet.<ContentItemDTO>emptyInstance(), event.getSelectionSource(),
                    refid != null ? messages.selectionManualDocSetExpired() : null, event.isSortOnly());
        } else {
            // Cache hit with a live result: the set is selected directly without a server call.
            contentItemSelectionModel.select(manualSelection, queryChain.result, event.getSelectionSource(),
                    null, event.isSortOnly());
        }
    }

    private boolean isManualMode() {
        return display.getMouseMode().getValue() == MouseMode.SIMPLE_SELECTION || display.getMouseMode().getValue() == MouseMode.FREE_SELECTION;
    }

    @Override
    public boolean onClick(CoordPoint coord) {
        // In manual modes the click is consumed so no other layer handles it; the selection itself
        // is made in onMouseUp.
        if (!isManualMode()) return false;
        return true;
    }

    @Override
    public boolean onMouseDown(CoordPoint coord, boolean shift, boolean ctrl, boolean alt) {
        if (!isManualMode()) return false;
        mouseDown = coord;
        int x = coord.getRoundedX(), y = coord.getRoundedY();
        // Five copies of the press point give a degenerate closed rectangle of zero size. The
        // shape is not made visible here, so a release without enough movement is treated as a
        // click.
        manualSelectionShape.setCoords(new int[][] { { x, y, x, y, x, y, x, y, x, y } });
        freeSelectionPointsUsed = 0;
        return true;
    }

    @Override
    public boolean onMouseUp(CoordPoint coord, boolean shift, boolean ctrl, boolean alt) {
        if (!isManualMode()) return false;
        AbstractMapAction action;
        if (mouseDown != null) {
            // Shift alone adds and Alt alone subtracts; both or neither held means the new area
            // replaces the selection, with a null combine mode.
            boolean remove = alt && !shift;
            boolean add = !alt && shift;
            QueryChain queryChain = getCurrentQueryChain();
            if (!add && !remove) {
                // A replacing gesture starts the chain over; getCurrentQueryChain returned a copy,
                // so the cached chain is not touched.
                queryChain.list.clear();
            }
            CombineMode mode = (add || remove) ? (add ? CombineMode.UNION : CombineMode.SUBSTRACT) : null;

            // Subtracting needs an existing, non-empty manual selection to subtract from;
            // without one the gesture is dropped.
            if (remove && (!(contentItemSelectionModel.getCurrentSelection() instanceof ManualSelection)
                || contentItemSelectionModel.getItems().isEmpty())) {
                mouseDown = null;
                manualSelectionShape.setVisible(false);
                display.getGraphics().update();
                // Returning false here reports the gesture as not handled.
                return false;
            }
            // The outline is still hidden when the mouse did not move, or a freehand drag kept
            // fewer than three points, so the release acts as a click and picks the nearest item.
            if (!manualSelectionShape.isVisible()) {
                Integer bestId = findNearest(coord);
                if (bestId != null) {
                    // The picked item becomes a one-element local set, and the chain records it as
                    // a CombineSets step so a replay can recreate it.
                    RemoteSet<ContentItemDTO> localSet = RemoteSet.fromLocalIds(new int[]{bestId.intValue()});
                    ManualQuery query = new ManualQuery(new CombineSets<ContentItemDTO>(ContentItemDTO.class, localSet), mode);
                    queryChain.list.add(query);
                    combineRemoteSet(queryChain, localSet, mode);
                } else if (!(add || remove)) {
                    Selection manualSelection = new ManualSelection();
                    eventBus.fireEvent(new ChangeSelectionEvent(manualSelection, Selection.Source.UI));
                }
            } else if (display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
                // The freehand outline is sent as drawn, that is the normalized coordinates last
                // set by onMouseMove.
                int[] coords = manualSelectionShape.getCoords()[0];
                action = new QueryPolygonContentItems(coords);
                queryArea(action, mode);
            } else {
                CoordBox box = new CoordBox(mouseDown, coord);
                // Normalizing makes the box valid when the drag went up or to the left of the
                // press point.
                box.normalize();
                action = new QueryBoxContentItems(box);
                queryArea(action, mode);
            }
            mouseDown = null;
            manualSelectionShape.setVisible(false);
            display.getGraphics().update();
            return true;
        }
        return true;
    }

    /**
     * Continue a copy of the chain of the current manual selection so a new step appends to it. Any
     * other selection starts a fresh chain.
     */
    private QueryChain getCurrentQueryChain() {
        // A copy is returned so a step appended to it leaves the cached chain of the current
        // selection unchanged. Its result is left null, and a refid that is not cached yields an
        // empty list of steps.
        if (contentItemSelectionModel.getCurrentSelection() instanceof ManualSelection) {
            ManualSelection manSel = (ManualSelection) contentItemSelectionModel.getCurrentSelection();
            QueryChain chain = new QueryChain();
            if (queryCache.containsKey(manSel.getRefid())) {
                chain.list.addAll(queryCache.get(manSel.getRefid()).list);
            }
            return chain;
        } else {
            return new QueryChain();
        }
    }

    /**
     * Runs an area query and turns its result into the new selection, directly when mode is null,
     * or by combining it with the current selection through combineRemoteSet.
     */
    private void queryArea(final MapAction action, final CombineMode mode) {
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {

            long timestamp = System.currentTimeMillis();

            @Override
            public void onFailure(Throwable caught) {
                logger.log(Level.SEVERE, "Action failed " + action, caught);
                eventBus.fireEvent(new ServerErrorEvent(caught));
            }

            @Override
            public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                // there was another successful query since this query;
                // if that one returned first, terminate here
                if (contentItemSelectionModel.isSelectionNewerThan(timestamp)) {
                    return;
                }

                // The refid of a set is its string form, and it is the key under which the chain
                // is cached.
                String refid = result.getRemoteSet().toString();
                ManualQuery query = new ManualQuery(action,mode);
                // The chain is built when the result arrives, from whatever manual selection is
                // current at that moment; a replacing query starts a fresh chain.
                QueryChain queryChain = mode == null ? new QueryChain() : getCurrentQueryChain();
                queryChain.list.add(query);
                queryChain.result = result.getRemoteSet();
                queryCache.put(refid, queryChain);
                // The fired event comes back to onChangeSelection, which finds this chain cached
                // with a live result and selects it without another request.
                if (mode == null) {
                    Selection manualSelection = new ManualSelection(refid);
                    eventBus.fireEvent(new ChangeSelectionEvent(manualSelection, Selection.Source.UI));
                } else {
                    // An empty area leaves the current selection as it is, whether adding or
                    // subtracting; the chain is still cached under the empty result's refid.
                    if (result.getRemoteSet().isEmpty()) {
                        // nothing to combine with
                        return;
                    }
                    combineRemoteSet(queryChain, result.getRemoteSet(), mode);
                }
            }
        });
    }

    /**
     * Turns a chain into a single server action: the first step's action supplies the base set,
     * and each later step is applied in order with its own mode. The first step's mode is ignored.
     * The chain must hold at least one step; with one step the combined array is empty. For steps
     * [box, polygon UNION, item SUBSTRACT] it yields first = box and combined = [(UNION, polygon),
     * (SUBSTRACT, item)].
     */
    private SerialAction<ContentItemDTO> createChainAction(QueryChain queryChain) {
        CombinedAction[] combined = new CombinedAction[queryChain.size()-1];
        Iterator<ManualQuery> iter = queryChain.list.iterator();
        MapAction first = iter.next().action;
        for (int i=0; i<combined.length; i++) {
            ManualQuery next = iter.next();
            combined[i] = new CombinedAction(next.mode, next.action);
        }
        return new SerialAction<ContentItemDTO>(ContentItemDTO.class,first,combined);
    }

    /**
     * Applies mode to the current manual selection's items and the new set, then selects the
     * result. When there is no mode, or the current selection is not manual, only the new set is
     * sent, so the result is that set alone under a new refid.
     */
    private void combineRemoteSet(final QueryChain queryChain, final RemoteSet<ContentItemDTO> set, final CombineMode mode) {
        RemoteSet[] sets;
        if (mode != null && contentItemSelectionModel.getCurrentSelection() instanceof ManualSelection) {
            // The current items can no longer be referenced on the server, so the whole chain,
            // which already holds the new step, is replayed and its result is selected directly
            // instead of being combined.
            if (contentItemSelectionModel.getItems().isExpired()) {
                final SerialAction<ContentItemDTO> action = createChainAction(queryChain);
                dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(mainDisplay) {

                    long timestamp = System.currentTimeMillis();

                    @Override
                    public void onFailure(Throwable caught) {
                        logger.log(Level.SEVERE, "Action failed " + action, caught);
                        eventBus.fireEvent(new ServerErrorEvent(caught));
                    }

                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                        // there was another successful query since this query;
                        // if that one returned first, terminate here
                        if (contentItemSelectionModel.isSelectionNewerThan(timestamp)) {
                            return;
                        }
                        String refid = result.getRemoteSet().toString();
                        queryCache.put(refid, queryChain);
                        queryChain.result = result.getRemoteSet();
                        ManualSelection manualSelection = new ManualSelection(refid);
                        contentItemSelectionModel.select(manualSelection, result.getRemoteSet(), Source.UI, null, false);
                    }
                });
                return;
            }
            // Order matters for subtraction: the current items come first and the new set second.
            sets = new RemoteSet[] {contentItemSelectionModel.getItems(), set};
        } else {
            sets = new RemoteSet[] {set};
        }
        final CombineSets<ContentItemDTO> action = new CombineSets<ContentItemDTO>(ContentItemDTO.class, sets, mode);
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(mainDisplay) {

            long timestamp = System.currentTimeMillis();

            @Override
            public void onFailure(Throwable caught) {
                logger.log(Level.SEVERE, "Action failed " + action, caught);
                eventBus.fireEvent(new ServerErrorEvent(caught));
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                // Applied to the sent sets before the staleness check, so updates from the server
                // still reach them when the result itself is discarded.
                result.getUpdates(sets);
                // there was another successful query since this query;
                // if that one returned first, terminate here
                if (contentItemSelectionModel.isSelectionNewerThan(timestamp)) {
                    return;
                }

                String refid = result.getRemoteSet().toString();
                queryChain.result = result.getRemoteSet();
                queryCache.put(refid, queryChain);
                Selection manualSelection = new ManualSelection(refid);
                eventBus.fireEvent(new ChangeSelectionEvent(manualSelection, Selection.Source.UI));
            }
        });
    }

    @Override
    public void onMouseOver() {
        // Outside manual modes the layer does not take the focus.
        if (!isManualMode()) return;
        // Key events are only received while the map area has the focus.
        display.focus();
    }

    @Override
    public boolean onKeyDown(int keyCode, boolean shift, boolean ctrl, boolean alt) {
        if (!isManualMode()) return false;
        // Only modifier changes affect the cursor; in manual modes every key is reported as
        // handled, including those not listed.
        switch (keyCode) {
        case KeyCodes.KEY_SHIFT:
        case KeyCodes.KEY_CTRL:
        case KeyCodes.KEY_ALT:
            updateCursor(shift, ctrl, alt);
            return true;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, boolean shift, boolean ctrl, boolean alt) {
        if (!isManualMode()) return false;
        switch (keyCode) {
        case KeyCodes.KEY_SHIFT:
        case KeyCodes.KEY_CTRL:
        case KeyCodes.KEY_ALT:
            // Releasing any one modifier resets the cursor to the plain mode cursor, even while
            // another modifier is still held.
            updateCursor(false, false, false);
            return true;
        }
        return true;
    }

    private void updateCursor(boolean shift, boolean ctrl, boolean alt) {
        // Ctrl held with anything falls through to the crosshair. Shift is checked before Alt, so
        // with both held the add cursor is shown, although onMouseUp treats that combination as
        // replace.
        if (shift && !ctrl && display.getMouseMode().getValue() == MouseMode.SIMPLE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorShiftSimpleSel());
        } else if (shift && !ctrl && display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorshiftFreeSel());
        } else if (alt && !ctrl && display.getMouseMode().getValue() == MouseMode.SIMPLE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorAltSimpleSel());
        } else if (alt && !ctrl && display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorAltFreeSel());
        } else if (!shift && !alt && !ctrl && display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorFreeSel());
        } else if (!shift && !alt && !ctrl && display.getMouseMode().getValue() == MouseMode.SIMPLE_SELECTION) {
            display.getCursorStyle().setValue(rc.style().cursorSimpleSel());
        } else {
            display.getCursorStyle().setValue(rc.style().cursorCrosshair());
        }
    }

    private boolean tooNearToLastComittedPoint(CoordPoint mouse) {
        // Needs at least three stored points; before that, every move appends a point.
        if (freeSelectionPointsUsed < 6) return false;
        // Compares against the point before the last one, converted to view coordinates like the
        // mouse argument. While the mouse stays within freeSelectionStep of it, the last point is
        // moved instead of a new one being added.
        CoordPoint prev = display.getGraphics().toView(
                new CoordPoint(
                        freePolyCoords[freeSelectionPointsUsed - 4],
                        freePolyCoords[freeSelectionPointsUsed - 3]));
        return prev.withinDistanceFrom(mouse, freeSelectionStep);
    }

    @Override
    public boolean onMouseMove(CoordPoint coord, boolean shift, boolean ctrl, boolean alt) {
        if (!isManualMode()) return false;
        updateCursor(shift, ctrl, alt);
        if (mouseDown != null) {
            if (display.getMouseMode().getValue() == MouseMode.FREE_SELECTION) {
                // Keeps the next pair and its sentinel inside the buffer. With 100 points allowed
                // the length is 202; appends happen only while used is below 199, so used reaches
                // at most 200 and the sentinel lands at index 200. Moves after that are ignored.
                if (freeSelectionPointsUsed < freePolyCoords.length - 3) {
                    if (tooNearToLastComittedPoint(display.getGraphics().toView(coord))) {
                        // replace last
                        freePolyCoords[freeSelectionPointsUsed - 2] = coord.getRoundedX();
                        freePolyCoords[freeSelectionPointsUsed - 1] = coord.getRoundedY();
                    } else {
                        // add new point
                        freePolyCoords[freeSelectionPointsUsed++] = coord.getRoundedX();
                        freePolyCoords[freeSelectionPointsUsed++] = coord.getRoundedY();
                        // sentinel
                        freePolyCoords[freeSelectionPointsUsed] = Integer.MIN_VALUE;
                    }
                    if (freeSelectionPointsUsed >= 6) {
                        // Only the used part is copied, so the sentinel and stale values beyond it
                        // never reach the shape; normalizing the copy leaves the raw points
                        // unchanged for later moves.
                        int[] normalized = new int[freeSelectionPointsUsed];
                        System.arraycopy(freePolyCoords, 0, normalized, 0, freeSelectionPointsUsed);
                        GeomUtils.normalize(normalized, 20);
                        manualSelectionShape.setCoords(new int[][] { normalized });
                        manualSelectionShape.setVisible(freeSelectionPointsUsed >= 6);
                        if (manualSelectionShape.getDisplay() == null) {
                            display.getGraphics().add(manualSelectionShape);
                        }
                        display.getGraphics().update();
                    }
                }
            } else {
                double dx = coord.getX() - mouseDown.getX();
                double dy = coord.getY() - mouseDown.getY();
                // The box spans from the press point by the drag deltas, which are negative when
                // dragging up or left, hence the normalize.
                CoordBox box = new CoordBox(mouseDown.getX(), mouseDown.getY(), dx, dy);
                box.normalize();
                manualSelectionShape.setCoords(new int[][] { box.getCoords() });
                manualSelectionShape.setVisible(true);
                if (manualSelectionShape.getDisplay() == null) {
                    display.getGraphics().add(manualSelectionShape);
                }
                display.getGraphics().update();
            }
        }
        return true;
    }

    @Override
    public Object getMouseOverItem() {
        if (!isManualMode()) return null;
        // Returning the layer itself in manual modes makes it the hover target, so hovering over
        // the map reaches this layer.
        return this;
    }

    private Integer findNearest(CoordPoint coord) {
        // The search area is the box from computePixelBox scaled by docParticleSize, and half its
        // width and height are the search radii. For a width of 1.5 and a factor of 8 the scaled
        // width is 12, so the x radius is 6, truncated to an int.
        CoordBox pixel = computePixelBox();
        pixel.scale(docParticleSize);

        SpatialItem<Integer> item = spatialIndex.findNearest(coord.getRoundedX(), coord.getRoundedY(), (int) (pixel.getWidth() / 2d), (int) (pixel.getHeight() / 2d));
        return item != null ? item.get() : null;
    }

}
