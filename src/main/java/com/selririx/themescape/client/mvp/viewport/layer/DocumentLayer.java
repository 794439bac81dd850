/*
 * Draws document dots for the map viewport and lets the user point at, step through and select
 * them. A full item set is queried from the server, and then the items inside the visible window
 * are fetched up to a count cap. Those items are colored through the selection color model, put
 * into a spatial index, and spread into particle layers: regular, dimmed, selected, per-group
 * colored, marked and highlighted. Mouse and arrow-key handlers use the index to find the nearest
 * dot, highlight it, and load its summary into a tooltip frame; a click fires a selection change.
 * Request ids drop stale server replies, and the pendingViewportChanged and renderNeeded flags
 * defer rendering while a viewport move is in progress.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.dispatch.ServletMapper;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ChangeViewportHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MarkListChangedEvent;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.event.PresenterLoadedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.TopTenPageChangedEvent;
import com.selririx.themescape.client.event.TopTenPageChangedHandler;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.graphics.shape.ImageResourceShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.CurrentObjectSetEvent;
import com.selririx.themescape.client.model.CurrentObjectSetHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ReadyHandler;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.utils.SpatialIndex;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;
import com.selririx.themescape.shared.rpc.QueryAllContentItems;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * One shared instance owns every particle layer and all fetch state, so each event handler
 * registered in onBind acts on the same arrays and flags.
 */
@Singleton
public class DocumentLayer extends AbstractLayer implements
    ChangeViewportHandler, ViewportChangedHandler, TopTenPageChangedHandler, ValueChangeHandler<QueryOptions>,
    ChangeSelectionHandler, DocSelectionHandler, PresenterLoadedEvent.PresenterLoadedHandler,
    MarkListChangedEvent.Handler, CurrentObjectSetHandler<DocumentDTO> {

    private static Logger logger = Logger.getLogger(DocumentLayer.class.getName());

    private static final Template template = GWT.create(Template.class);

    /**
     * When false, onBind registers no handlers and buildSpatialIndex leaves the index empty, so
     * nothing is drawn or hit-tested.
     */
    @Inject
    @Named("rdl")
    private boolean render = true;

    /**
     * When false, items with no group id are not drawn while a selection is active, and the dimmed
     * layer is never added to the graphics.
     */
    @Inject
    @Named("rdd")
    private boolean renderDimmedDocs = true;

    @Inject
    @Named("icr")
    private int initialCircleRadius = 2000;

    /**
     * Passed to every FetchCursor as the cap on visible items; the preferences handler replaces it
     * with the preferences' dot count.
     */
    @Inject
    @Named("vic")
    private int visibleItemCount = 2000;

    /**
     * Overwritten in the constructor with the preferences' dot size; it also scales the hit box in
     * findNearest and the box in xyRatio.
     */
    @Inject
    @Named("dps")
    private int docParticleSize = 8;

    private final DTOCollection<DocumentDTO> documents;

    /**
     * Maps dot coordinates to item ids; it is rebuilt by buildSpatialIndex and read by
     * renderShapes, the mouse handlers and the arrow-key navigation.
     */
    private final SpatialIndex<Integer> spatialIndex;

    private final ContentItemSelectionModel contentItemSelectionModel;

    private final ContentItemColorModel contentItemColorModel;

    /**
     * Used only to tell which item ids are marked, which decides what goes into markedParticles.
     */
    private final ContentItemColorModel docTableColorModel;

    private final TopTenPage topTenPage;

    private final HasValue<QueryOptions> queryOptions;

    private final UIMessages messages;

    private final Resources resources;

    private final Parameters params;

    private final ServletMapper servletMapper;

    private final Particles highlightedParticles;

    private final Particles regularParticles;

    private final Particles dimmedParticles;

    private final Particles selectedParticles;

    private final Particles markedParticles;

    /**
     * One particle layer per group id of the current GroupSelection; createColorParticles adds
     * entries and removes those of groups that are no longer selected.
     */
    private Map<Integer, Particles> coloredParticles = new HashMap<Integer, Particles>();

    /**
     * Fixed pool of pin shapes sized by the top-ten page size; the top-ten page must not hold more
     * items than this array, or filling it throws.
     */
    private final ImageShape[] topTenShapes;

    private final ImageShape rollOverDocShape;

    private final BaseDisplay progressDisplay;

    private final Preferences prefs;

    private final int coloredParticleZIndex;

    /**
     * Item last found under the cursor, chosen by arrow keys or set from the current document;
     * highlightMouseOverItem copies it into highlightedItem.
     */
    private SpatialIndex.SpatialItem<Integer> mouseOverItem;

    private SpatialIndex.SpatialItem<Integer> highlightedItem;

    /**
     * Set from the last full-item query; fetch callbacks compare their set to it by identity to
     * tell background fetches from selection fetches.
     */
    private RemoteSet<ContentItemDTO> backgroundItems;

    /**
     * Background items inside the last fetched window; null until the first background fetch
     * returns.
     */
    private ContentItemDTO[] visibleBackgroundItems;

    /**
     * Selected items inside the last fetched window; null when there is no current selection.
     */
    private ContentItemDTO[] visibleSelectedItems;

    /**
     * Each of these three ids holds the request id of the latest request of its kind, and a reply
     * is used only while its id still matches.
     */
    private long lastSelectionQueryId;

    private long lastBackgroundQueryId;

    private long queryAllRequestId;

    /**
     * Set by onChangeViewport; while it is set, finished fetches only raise renderNeeded, and
     * onViewportChanged renders once and clears both flags.
     */
    private boolean pendingViewportChanged;

    private boolean renderNeeded;

    /**
     * The six colors below are filled by updateColors from the current color scheme and handed to
     * the particle layers.
     */
    private Integer fillColor;

    private Integer dimmedFillColor;

    private Integer selectedFillColor;

    private Integer borderColor;

    private Integer highlightColor;

    private Integer markColor;

    /**
     * Holds the loading message above the summary frame; the whole container is shown as tooltip
     * content.
     */
    final FlowPanel frameContainer = new FlowPanel();

    final Frame tooltipFrame = new Frame();

    final HTML preloading = new HTML();

    /**
     * While true, a scheduled unhighlight keeps retrying, so the tooltip stays open as long as the
     * pointer is over it.
     */
    private boolean mouseOverTooltip = false;

    /**
     * Only the command stored here acts; a command that has been replaced, or cleared by
     * highlightMouseOverItem, stops on its next run.
     */
    private Scheduler.RepeatingCommand pendingUnhighlight;

    /**
     * Rounded map extents cached on the first isUnmapped call; -1 means they have not been read
     * yet.
     */
    private int maxX = -1, maxY = -1;

    /**
     * Builds the fixed particle layers and pin shapes, then wires preference changes and tooltip
     * mouse tracking; the event handlers for map data are registered later in onBind.
     */
    @Inject
    public DocumentLayer(final UIMessages messages,
                         final Resources resources,
                         final Parameters params,
                         final ServletMapper servletMapper,
                         final DTOCollection<DocumentDTO> documents,
                         final SpatialIndex<Integer> spatialIndex,
                         final HasValue<QueryOptions> queryOptions,
                         final ContentItemSelectionModel contentItemSelectionModel,
                         @Named("viewport") ContentItemColorModel contentItemColorModel,
                         @Named("doctable") ContentItemColorModel docTableColorModel,
                         final TopTenPage topTenPage,
                         @Named("dtps") int topTenPageSize,
                         EventBus eventBus,
                         DispatchAsync dispatcher,
                         ViewportDisplay display,
                         ViewportModel viewport,
                         MainDisplay mainDisplay,
                         BaseDisplay progressDisplay,
                         final Preferences prefs,
                         @Named("ovrzi") final int overlayZIndex,
                         @Named("rpzi") final int regularParticleZIndex,
                         @Named("dpzi") final int dimmedParticleZIndex,
                         @Named("spzi") final int selectedParticleZIndex,
                         @Named("cpzi") final int coloredParticleZIndex,
                         @Named("ttdzi") final int topTenDocZIndex,
                         @Named("hdbw") final int highlightedDocBorderWidth) {
        super(eventBus, dispatcher, display, viewport, mainDisplay);
        this.messages = messages;
        this.resources = resources;
        this.params = params;
        this.documents = documents;
        this.spatialIndex = spatialIndex;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.contentItemColorModel = contentItemColorModel;
        this.docTableColorModel = docTableColorModel;
        this.topTenPage = topTenPage;
        this.queryOptions = queryOptions;
        this.servletMapper = servletMapper;
        this.progressDisplay = progressDisplay;
        this.prefs = prefs;
        // The dot size is stored as text in the preferences, so a value that is not an integer
        // makes construction throw NumberFormatException.
        this.docParticleSize = Integer.parseInt(prefs.getDotSize());
        this.coloredParticleZIndex = coloredParticleZIndex;
        // Must run before the layers below are created, because they read the color fields it
        // sets.
        updateColors(prefs);

        regularParticles = new Particles(
            regularParticleZIndex, null, 0, fillColor, null, 1,
            docParticleSize);

        dimmedParticles = new Particles(dimmedParticleZIndex, null, 0,
            dimmedFillColor, null, 1, docParticleSize);

        selectedParticles = new Particles(selectedParticleZIndex, null, 0,
            selectedFillColor, borderColor, 1, docParticleSize);

        highlightedParticles = new Particles(overlayZIndex, null, 0, null,
            highlightColor, highlightedDocBorderWidth, docParticleSize, true);

        // Only the highlight layer is added to the graphics here; the other layers are added the
        // first time they become visible.
        highlightedParticles.setVisible(false);
        display.getGraphics().add(highlightedParticles);

        markedParticles = new Particles(overlayZIndex, null, 0, null,
            markColor, 1, docParticleSize, true);

        markedParticles.setVisible(false);
        markedParticles.setStyle(Particles.ParticleStyle.CROSS);

        topTenShapes = new ImageShape[topTenPageSize];
        for (int i = 0; i < topTenShapes.length; i++) {
            topTenShapes[i] = new ImageResourceShape(topTenDocZIndex, resources.topTenDoc(), false,
                Shape.Alignment.CENTER_BOTTOM);
            topTenShapes[i].setVisible(false);
        }

        // One z-index above the top-ten pins, so the rollover pin draws on top of a pin at the
        // same spot.
        rollOverDocShape = new ImageResourceShape(topTenDocZIndex + 1, resources.rollOverDoc(),
            false, Shape.Alignment.CENTER_BOTTOM);

        rollOverDocShape.setVisible(false);

        // A change in dot count refetches the visible items with the new cap, while any other
        // change only redraws, and renderShapes picks up the new dot size through updateSize.
        eventBus.addHandler(PreferencesChangedEvent.TYPE, new PreferencesChangedEvent.Handler() {
            @Override
            public void onPreferencesChanged(PreferencesChangedEvent event) {
                visibleItemCount = prefs.getDotCount();

                if (event.isDocCountChanged()) {
                    // With no viewport yet, the fetch is sent with a null window.
                    if (viewport.getViewport() != null) {
                        updateContentItems(viewport.getViewport(), backgroundItems);
                    } else {
                        DocumentLayer.this.updateContentItems(null, backgroundItems);
                    }

                    eventBus.fireEvent(new ViewportChangedEvent());
                } else {
                    // Redraws the dots at once in the dot size now set.
                    renderShapes();
                }

                // The color fields are refreshed and then pushed into each fixed layer; group
                // layers take their colors from the scheme again each time createColorParticles
                // runs.
                if (event.isColorSchemeChanged()) {
                    updateColors(prefs);
                    regularParticles.setFillColor(fillColor);
                    dimmedParticles.setFillColor(dimmedFillColor);
                    selectedParticles.setFillColor(selectedFillColor);
                    selectedParticles.setStrokeColor(borderColor);
                    highlightedParticles.setStrokeColor(highlightColor);
                    markedParticles.setStrokeColor(markColor);
                }
            }
        });

        tooltipFrame.addStyleName(resources.style().documentTooltipFrame());
        tooltipFrame.addLoadHandler(new LoadHandler() {
            public void onLoad(LoadEvent event) {
                // The frame is first pointed at about:blank to reset it, so only the real summary
                // page gets the document stylesheet and hides the loading message.
                if (!tooltipFrame.getUrl().equals("about:blank")) {
                    IFrameElement frameElement = tooltipFrame.getElement().cast();
                    BrowserUtils.addFrameCss(frameElement, resources.docStyle().getText());
                    preloading.setVisible(false);
                }
            }
        });
        if (BrowserUtils.isIE8orLower()) {
            tooltipFrame.getElement().setAttribute("frameborder", "0"); // IE 8 needs this attribute.
        }
        frameContainer.add(preloading);
        frameContainer.add(tooltipFrame);
        // Hovering the tooltip records an analytics event and sets mouseOverTooltip, which holds
        // off a pending unhighlight.
        frameContainer.addDomHandler(
            new MouseOverHandler() {
                @Override
                public void onMouseOver(MouseOverEvent event) {
                    ThemescapeAnalytics.trackEvent("di-themescape-map", "dot-hover");
                    mouseOverTooltip = true;
                }
            }, MouseOverEvent.getType());
        frameContainer.addDomHandler(
            new MouseOutHandler() {
                @Override
                public void onMouseOut(MouseOutEvent event) {
                    mouseOverTooltip = false;
                }
            }, MouseOutEvent.getType());
        preloading.setHTML(messages.loading());
    }

    /**
     * Reads the six document colors from the current color scheme and converts each one with
     * toColor.
     */
    private void updateColors(Preferences prefs) {
        fillColor = toColor(prefs.getColorScheme().REGULAR_DOCUMENT_COLOR());
        dimmedFillColor = toColor(prefs.getColorScheme().DIMMED_DOCUMENT_COLOR());
        selectedFillColor = toColor(prefs.getColorScheme().TEMPORARY_DOCUMENT_FILL_COLOR());
        borderColor = toColor(prefs.getColorScheme().TEMPORARY_DOCUMENT_BORDER_COLOR());
        highlightColor = toColor(prefs.getColorScheme().HIGHLIGHTED_COLOR());
        markColor = toColor(prefs.getColorScheme().MARK_COLOR());
    }

    /**
     * Parses the dot size on every call and applies it to the five fixed layers; group layers get
     * their size only when createColorParticles creates them.
     */
    private void updateSize(Preferences prefs) {
        int size = Integer.parseInt(prefs.getDotSize());

        regularParticles.setSize(size);
        dimmedParticles.setSize(size);
        selectedParticles.setSize(size);
        highlightedParticles.setSize(size);
        markedParticles.setSize(size);
    }

    /**
     * Does nothing when rendering is off; if a viewport already exists, it sets the default sort
     * and queries the full item set with select set to true, so it becomes the initial selection.
     */
    @Override
    void onBind() {
        if (!render) {
            return;
        }

        eventBus.addHandler(ViewportChangedEvent.TYPE, this);
        eventBus.addHandler(ChangeViewportEvent.TYPE, this);
        eventBus.addHandler(TopTenPageChangedEvent.TYPE, this);
        queryOptions.addValueChangeHandler(this);
        documents.addCurrentObjectSetHandler(this);

        eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
        eventBus.addHandler(DocSelectionEvent.TYPE, this);
        eventBus.addHandler(PresenterLoadedEvent.TYPE, this);
        eventBus.addHandler(MarkListChangedEvent.TYPE, this);

        if (viewport.getViewport() != null) {
            contentItemSelectionModel
                .setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, false);
            queryAllContentItems(viewport.getViewport(), true);
        }
    }

    /**
     * The index must be rebuilt before renderShapes, because rendering reads item positions only
     * from it.
     */
    private void prepareToRender() {
        buildSpatialIndex();
        renderShapes();
    }

    /**
     * Counts a point as unmapped when it lies exactly at (0,0) or at the rounded far corner. For
     * example, with extents rounding to 1000 by 800, both (0,0) and (1000,800) are skipped, but
     * (1000,0) is not.
     */
    private boolean isUnmapped(int x, int y) {
        if (maxX == -1) {
            maxX = viewport.getExtents().getRoundedWidth();
            maxY = viewport.getExtents().getRoundedHeight();
        }
        return (x == maxX && y == maxY) || (x == 0 && y == 0);
    }

    private boolean isUnmapped(ContentItemDTO item) {
        return isUnmapped(item.getX(), item.getY());
    }

    private boolean isUnmapped(DocumentDTO doc) {
        return isUnmapped(doc.getX(), doc.getY());
    }

    /**
     * Rebuilds the index from the last fetched windows: selected items are always indexed, and
     * background items only when the viewport color model has no group id for them, so tagged
     * items enter only through the selected list.
     */
    private void buildSpatialIndex() {
        // Cleared before the render check, so the index ends up empty when rendering is off.
        spatialIndex.clear();
        if (!render) {
            return;
        }

        logger.fine("Computing document groups");

        // Always render selected docs
        logger.fine("Scanning selected docs to render");
        if (contentItemSelectionModel.getCurrentSelection() != null
            && visibleSelectedItems != null) {
            for (ContentItemDTO item : visibleSelectedItems) {
                int x = item.getX();
                int y = item.getY();

                if (isUnmapped(item)) {
                    continue;
                }

                int id = item.getId();
                spatialIndex.add(x, y, id);
            }
        }

        // Render background docs only if not grouped or selected
        logger.fine("Scanning visible docs to render");
        if (visibleBackgroundItems != null) {
            for (ContentItemDTO item : visibleBackgroundItems) {
                int x = item.getX();
                int y = item.getY();

                if (isUnmapped(item)) {
                    continue;
                }

                int id = item.getId();
                if (contentItemColorModel.getGroupIdOf(id) == null) {
                    spatialIndex.add(x, y, id);
                }
            }
        }

        logger.fine("Rebuilding spatial index");
        // Must follow all adds; queries on the index use the built state.
        spatialIndex.build();

        logger.fine("Ready to render");
    }

    /**
     * Rebuilds every layer's coordinate array from the spatial index. With no selection, all
     * indexed dots are regular. With a selection, each dot is routed to the dimmed, selected or a
     * group layer by its group id. Marked dots are copied into the cross layer in both modes.
     */
    private void renderShapes() {
        updateSize(prefs);

        // Sized from the number of marked ids; only markedPos entries are filled and counted. For
        // example, 3 marked ids give 12 ints, and if 2 of them are indexed, markedPos ends at 4
        // and the count at 2.
        markedParticles.setXY(new int[4 * docTableColorModel.getMakedIds().size()]);
        int[] markedXY = markedParticles.getXY();
        int markedPos = 0;

        if (contentItemSelectionModel.getCurrentSelection() == null) {
            // We have only regular and marked particles.
            int[] xy = new int[2 * spatialIndex.size()];

            int regularPos = 0;
            for (SpatialIndex.SpatialItem<Integer> item : spatialIndex) {
                xy[regularPos++] = item.getX();
                xy[regularPos++] = item.getY();

                if (docTableColorModel.isMarked(item.get())) {
                    markedXY[markedPos++] = item.getX();
                    markedXY[markedPos++] = item.getY();
                }
            }

            regularParticles.setXY(xy);
            // Positions hold x,y pairs, so the count is half the write position; 5 items give
            // regularPos 10 and a count of 5.
            regularParticles.setCount(regularPos >> 1);

            regularParticles.setVisible(regularParticles.getCount() != 0);
            // A layer is added to the graphics only once, the first time it has points while it is
            // not attached.
            if (regularParticles.isVisible() && regularParticles.getDisplay() == null) {
                display.getGraphics().add(regularParticles);
            }

            dimmedParticles.setVisible(false);
            selectedParticles.setVisible(false);

            // Group layers from an earlier selection are hidden but kept, so they can be reused
            // later.
            for (Integer GroupId : coloredParticles.keySet()) {
                coloredParticles.get(GroupId).setVisible(false);
            }
        } else {
            // Reset arrays
            regularParticles.setVisible(false);

            // Sized to the whole index because, in the worst case, every indexed item is dimmed.
            int dimmedCount = spatialIndex.size();
            assert (dimmedCount >= 0);
            dimmedParticles.setXY(new int[dimmedCount * 2]);

            // Upper bound for selected dots: the total item count minus those that fall into a
            // group color. The asserts check it only when assertions are enabled.
            int selectedCount = contentItemColorModel.getTotalItemCount() -
                contentItemColorModel.getColoredItemCount();
            assert (selectedCount >= 0);
            selectedParticles.setXY(new int[selectedCount * 2]);

            dimmedParticles.setCount(0);

            // Runs before the counts are zeroed, so the layers it creates or re-sizes are covered
            // by the reset loop below.
            createColorParticles();

            selectedParticles.setCount(0);

            for (Integer GroupId : coloredParticles.keySet()) {
                coloredParticles.get(GroupId).setCount(0);
            }

            // Distribute new arrays
            int[] dimmedXY = dimmedParticles.getXY();
            int dimmedPos = 0;

            int[] selectedXY = selectedParticles.getXY();
            int selectedPos = 0;

            for (SpatialIndex.SpatialItem<Integer> item : spatialIndex) {

                Integer groupId = contentItemColorModel.getGroupIdOf(item.get());
                // Routing rule: an item with no group id is dimmed, and only when renderDimmedDocs
                // is set. Group ids from -1 to -100 go to the selected layer, and only if a fill
                // color code exists. Every other id goes to its entry in coloredParticles, which
                // createColorParticles builds from a GroupSelection. An id with no entry is a tag
                // left from the previous selection while the new one is colored, and is skipped.
                if (groupId == null && renderDimmedDocs) {
                    dimmedXY[dimmedPos++] = item.getX();
                    dimmedXY[dimmedPos++] = item.getY();
                } else if (groupId != null && groupId < 0 && groupId > -101) {
                    if (groupId != null) {
                        // Create coordinate arrays for the "selection groups"
                        Integer colorCode =
                            contentItemColorModel.getFillColorCodeOf(item.get());
                        if (colorCode != null) {
                            selectedXY[selectedPos++] = item.getX();
                            selectedXY[selectedPos++] = item.getY();
                        }

                    }
                } else if (coloredParticles.containsKey(groupId)) {
                    int[] coloredXY = coloredParticles.get(groupId).getXY();

                    // A group layer's count serves as its write cursor: a count of 3 gives pos 6,
                    // the pair is written to 6 and 7, and the count becomes 4. This relies on
                    // createColorParticles having sized the array for every item of the group.
                    int pos = (coloredParticles.get(groupId).getCount() << 1);
                    coloredXY[pos++] = item.getX();
                    coloredXY[pos++] = item.getY();

                    coloredParticles.get(groupId).setCount(pos >> 1);
                }

                // Marks are checked for every indexed item, whichever layer it went to.
                if (docTableColorModel.isMarked(item.get())) {
                    markedXY[markedPos++] = item.getX();
                    markedXY[markedPos++] = item.getY();
                }
            }

            dimmedParticles.setCount(dimmedPos >> 1);

            dimmedParticles.setVisible(dimmedPos != 0);
            // The dimmed layer may be marked visible, but it is attached to the graphics only when
            // dimmed docs are rendered.
            if (renderDimmedDocs && dimmedParticles.isVisible()
                && dimmedParticles.getDisplay() == null) {
                display.getGraphics().add(dimmedParticles);
            }

            for (Integer integer : coloredParticles.keySet()) {
                Particles p = coloredParticles.get(integer);
                p.setVisible(p.getCount() != 0);
                if (p.isVisible() && p.getDisplay() == null) {
                    display.getGraphics().add(p);
                }
            }

            selectedParticles.setCount(selectedPos >> 1);

            selectedParticles.setVisible(selectedPos != 0);
            if (selectedParticles.isVisible() && selectedParticles.getDisplay() == null) {
                display.getGraphics().add(selectedParticles);
            }
        }

        // Shared by both branches; the marked layer is visible only when at least one indexed item
        // is marked.
        markedParticles.setCount(markedPos >> 1);

        markedParticles.setVisible(markedPos != 0);
        if (markedParticles.isVisible() && markedParticles.getDisplay() == null) {
            display.getGraphics().add(markedParticles);
        }
    }

    /**
     * The search reaches half a dot-sized box in each direction around the cursor. For example, if
     * the scaled box is 16 units wide and 10 high, the index is searched 8 units left and right
     * and 5 units up and down.
     */
    private SpatialIndex.SpatialItem<Integer> findNearest(CoordPoint coord) {
        CoordBox pixel = computePixelBox();
        pixel.scale(docParticleSize);
        return spatialIndex.findNearest(coord.getRoundedX(), coord.getRoundedY(),
            (int) (pixel.getWidth() / 2), (int) (pixel.getHeight() / 2));
    }

    /**
     * Clears the recorded item so getMouseOverItem returns null once the pointer leaves the
     * viewport.
     */
    @Override
    public void onMouseOut() {
        super.onMouseOut();
        mouseOverItem = null;
    }

    /**
     * Only records the nearest dot and sets the pointer cursor; highlighting happens in
     * highlightMouseOverItem. Returns false outside navigation mode or when no dot is close
     * enough.
     */
    @Override
    public boolean onMouseMove(CoordPoint coord, boolean shift, boolean ctrl, boolean alt) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        // Cleared first, so moving away from every dot leaves no item recorded.
        mouseOverItem = null;

        SpatialIndex.SpatialItem<Integer> best = null;

        if (best == null && spatialIndex.size() == 0) {
            return false;
        }

        if (best == null) {
            best = findNearest(coord);
        }

        if (best == null) {
            return false;
        }

        display.getCursorStyle().setValue(resources.style().cursorPointer());

        mouseOverItem = best;
        return true;
    }

    /**
     * In navigation mode, a click near a dot highlights it at the click point and fires a
     * selection centered on that item's id with radius 0, sourced from the UI.
     */
    @Override
    public boolean onClick(CoordPoint coord) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        if (spatialIndex.size() == 0) {
            return false;
        }

        SpatialIndex.SpatialItem<Integer> best = findNearest(coord);
        if (best != null) {
            ThemescapeAnalytics.trackEvent("di-themescape-map", "dot-clicked");

            mouseOverItem = best;
            highlightMouseOverItem(coord);

            Selection selection =
                new CircleSelection(best.get(), 0, CircleSelection.SelectionType.CENTER);

            eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.UI));
            // Put the focus back to the viewport so that keyboard navigation works.
            display.focus();
            return true;
        }
        return false;
    }

    /**
     * Width-to-height ratio of a dot-sized box at the center of the visible area; for a box 16
     * wide and 8 high it is 2.0. It is handed to the index's directional neighbor searches.
     */
    private double xyRatio() {
        CoordPoint c = viewport.getVisibleArea().getCenter();

        CoordBox pixel = computePixelBoxAt(c.getX(), c.getY());
        pixel.scale(docParticleSize);
        display.getGraphics();
        return pixel.getWidth() / pixel.getHeight();
    }

    /**
     * Moves the highlight from the current dot to the nearest dot in the arrow's direction. It
     * needs a highlighted item and navigation mode; if no neighbor exists, the highlight stays
     * where it is.
     */
    @Override
    public boolean onKeyUp(int keyCode, boolean shift, boolean ctrl, boolean alt) {
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) {
            return false;
        }

        if (highlightedItem == null) {
            return false;
        }

        double aspectRatio = xyRatio();
        SpatialIndex.SpatialItem<Integer> neighbor = null;
        int x = highlightedItem.getX();
        int y = highlightedItem.getY();

        switch (keyCode) {
            case KeyCodes.KEY_DOWN:
                neighbor = spatialIndex.findNearestBelow(x, y, aspectRatio);
                break;
            case KeyCodes.KEY_UP:
                neighbor = spatialIndex.findNearestAbove(x, y, aspectRatio);
                break;
            case KeyCodes.KEY_LEFT:
                neighbor = spatialIndex.findNearestLeft(x, y, aspectRatio);
                break;
            case KeyCodes.KEY_RIGHT:
                neighbor = spatialIndex.findNearestRight(x, y, aspectRatio);
                break;
            default:
                // Any other key is reported as handled without moving the highlight.
                return true;
        }

        if (neighbor != null) {
            mouseOverItem = neighbor;
            // The neighbor's own position is the tooltip anchor, because there is no pointer
            // position for key moves.
            highlightMouseOverItem(new CoordPoint(mouseOverItem.getX(), mouseOverItem.getY()));
        }
        return true;
    }

    @Override
    public Object getMouseOverItem() {
        return mouseOverItem;
    }

    /**
     * Hides the highlight dot at once and then checks every 500 ms. While the pointer is over the
     * tooltip, the command returns true to run again. Once it is off, the command hides the
     * tooltip, clears highlightedItem and redraws the pins.
     */
    @Override
    public void unhighlightItems() {
        pendingUnhighlight = new Scheduler.RepeatingCommand() {
            public boolean execute() {
                // A newer unhighlight or highlight has replaced this command, so it ends without
                // touching the tooltip.
                if (pendingUnhighlight != this) {
                    return false;
                }
                if (!mouseOverTooltip) {
                    display.hideTooltip(true);
                    highlightedItem = null;
                    pendingUnhighlight = null;
                    updateTopTenAndHighlightedPinPositions();
                    return false;
                }
                return true;
            }
        };
        Scheduler.get().scheduleFixedDelay(pendingUnhighlight, 500);
        // Runs while highlightedItem is still set, so the rollover pin stays until the scheduled
        // command clears it.
        updateTopTenAndHighlightedPinPositions();
        highlightedParticles.setVisible(false);
    }

    /**
     * Copies mouseOverItem into highlightedItem, draws its highlight dot and pins, and, when the
     * preference is on, opens the tooltip and loads the document summary. It does nothing if the
     * same item is already highlighted.
     */
    @Override
    public void highlightMouseOverItem(final CoordPoint coord) {
        if (highlightedItem == mouseOverItem) {
            return;
        }

        // Clearing the field makes any scheduled unhighlight stop on its next run.
        pendingUnhighlight = null;
        display.hideTooltip(true);
        highlightedItem = mouseOverItem;

        if (highlightedItem != null) {
            // Query for the document under the cursor and show its summary in a tooltip.
            boolean isShowDocumentSummaryInTooltip = prefs.isShowDocumentSummaryInTooltip();

            highlightedParticles.setXY(new int[]{
                highlightedItem.getX(),
                highlightedItem.getY()
            });
            highlightedParticles.setCount(1);
            highlightedParticles.setVisible(true);

            updateTopTenAndHighlightedPinPositions();

            if (isShowDocumentSummaryInTooltip) {
                // The load handler ignores about:blank, so the loading message stays visible until
                // the summary page arrives.
                tooltipFrame.setUrl("about:blank"); // need to initialize frame
                preloading.setVisible(true);
                display.showTooltip(new CoordPoint(coord.getX(), coord.getY()), frameContainer, null);

                documents.query(new int[]{
                        highlightedItem.get()
                    }, display,
                    new QueryHandler<DocumentDTO>() {
                        @Override
                        public void onResult(List<DocumentDTO> results) {
                            final DocumentDTO doc = results.get(0);
                            // A reply for a dot that is no longer highlighted is dropped, so a
                            // slow query cannot load the wrong summary.
                            if (highlightedItem == null || doc.getId() != highlightedItem.get()) {
                                return;
                            }

                            String guid = doc.getGuid();
                            if (guid != null) {
                                // The map id comes from the URL parameter when present, and
                                // otherwise from the application parameters.
                                String mapId = UrlParams.getStringParam("mapid", null);
                                if (mapId == null) {
                                    mapId = params.get("map", null);
                                }

                                StringBuilder url = servletMapper
                                    .mapPath("../DocumentServlet?id=")
                                    .append(doc.isCached() ? (Object)doc.getId() : (Object) doc.getGuid())
                                    .append("&mapid=")
                                    .append(mapId)
                                    .append("&summary=1")
                                    .append("&provider=")
                                    .append(doc.getProvider())
                                    .append("&elasticUser=")
                                    .append(params.get("elasticUser", "false"));

                                tooltipFrame.setUrl(url.toString());
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }
                    });
            }
        }
    }

    /**
     * When the move was started by onChangeViewport, its fetch is already running, so only a
     * deferred render is flushed. Otherwise the visible docs are fetched for the current viewport.
     */
    @Override
    public void onViewportChanged(ViewportChangedEvent event) {
        if (pendingViewportChanged) {
            if (renderNeeded) {
                prepareToRender();
                renderNeeded = false;
            }
            pendingViewportChanged = false;
        } else {
            fetchViewportDocs(this.viewport.getViewport());
        }
    }

    /**
     * Marks the move as pending before fetching, so replies that arrive during the move set
     * renderNeeded instead of rendering.
     */
    @Override
    public void onChangeViewport(ChangeViewportEvent event) {
        pendingViewportChanged = true;
        fetchViewportDocs(event.getViewportWindow());
    }

    private void fetchViewportDocs(final CoordBox viewportWindow) {
        // The full item set is queried again when it is missing or expired. Otherwise only the
        // visible range of the existing set is fetched. The first query makes the full item set
        // the current selection.
        if (backgroundItems == null || backgroundItems.isExpired()) {
            logger.fine("bkg items not set or expired - requerying all items");
            queryAllContentItems(viewportWindow, backgroundItems == null);
        } else {
            updateContentItems(viewportWindow, backgroundItems);
        }

        // An expired selection set is refreshed first, and its new items are fetched through the
        // callback.
        if (contentItemSelectionModel.getCurrentSelection() != null) {
            if (contentItemSelectionModel.getItems().isExpired()) {
                contentItemSelectionModel.refreshSelection(new DocSelectionHandler() {
                    @Override
                    public void onDocSelection(DocSelectionEvent event) {
                        updateContentItems(viewportWindow, event.getItems());
                    }
                });
            } else {
                updateContentItems(viewportWindow, contentItemSelectionModel.getItems());
            }
        }
    }

    /**
     * A new selection's items are fetched for the current viewport; a reply for a set other than
     * backgroundItems updates the selected list.
     */
    @Override
    public void onDocSelection(DocSelectionEvent event) {
        updateContentItems(viewport.getViewport(), event.getItems());
    }

    /**
     * New query options requery the full set but keep the current selection.
     */
    @Override
    public void onValueChange(ValueChangeEvent<QueryOptions> event) {
        queryAllContentItems(viewport.getViewport(), false);
    }

    /**
     * Each call stores a fresh request id, so the reply to any earlier full query is ignored. On
     * success, the set becomes backgroundItems and its visible range is fetched.
     */
    private void queryAllContentItems(final CoordBox viewportWindow, final boolean select) {
        final QueryAllContentItems action = new QueryAllContentItems();
        queryAllRequestId = action.getRequestId();
        dispatcher.execute(action,
            new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                @Override
                public void onFailure(Throwable caught) {
                    if (isCancelled()) {
                        return;
                    }

                    logger.log(Level.SEVERE, "Action failed " + action, caught);
                    eventBus.fireEvent(new ServerErrorEvent(caught));
                }

                @Override
                public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                    if (isCancelled()) {
                        return;
                    }

                    // A selection asked for meanwhile (or from the URL) is not replaced.
                    if (select && contentItemSelectionModel.getPendingSelection() == null) {
                        DocumentLayer.this.contentItemSelectionModel.select(
                            null, result.getRemoteSet(), Selection.Source.UI, null, false);
                    }

                    backgroundItems = result.getRemoteSet();
                    // Dot sizes are applied before the fetch, so the render that follows uses the
                    // current preference.
                    updateSize(prefs);
                    updateContentItems(viewportWindow, backgroundItems);
                }

                public boolean isCancelled() {
                    return queryAllRequestId != action.getRequestId();
                }
            });
    }

    /**
     * Fetches the items of remoteSet inside the window, capped by visibleItemCount. Whether the
     * request id goes to the background or the selection slot depends on whether remoteSet is
     * backgroundItems at call time; isCancelled checks the same identity again when the reply
     * comes.
     */
    private void updateContentItems(final CoordBox viewportWindow,
                                    final RemoteSet<ContentItemDTO> remoteSet) {

        final FetchCursor<ContentItemDTO> queryItems =
            new FetchCursor<ContentItemDTO>(
                ContentItemDTO.class, remoteSet, null, 0, visibleItemCount, viewportWindow);

        if (backgroundItems == remoteSet) {
            lastBackgroundQueryId = queryItems.getRequestId();
        } else {
            lastSelectionQueryId = queryItems.getRequestId();
        }

        dispatcher.execute(queryItems,
            new DisplayCallback<FetchCursorResult<ContentItemDTO>>(progressDisplay) {
                public boolean isCancelled() {
                    if (backgroundItems == remoteSet) {
                        return lastBackgroundQueryId != queryItems.getRequestId();
                    } else {
                        return lastSelectionQueryId != queryItems.getRequestId();
                    }
                }

                @Override
                public void onFailure(Throwable caught) {
                    if (isCancelled()) {
                        return;
                    }

                    logger.log(Level.SEVERE, "Failed to query id range", caught);
                    eventBus.fireEvent(new ServerErrorEvent(caught));
                }

                @Override
                public void onSuccess(FetchCursorResult<ContentItemDTO> results) {
                    if (isCancelled()) {
                        return;
                    }

                    // Background ranges are always stored, even when the set is not the
                    // selection's set.
                    if (backgroundItems == remoteSet) {
                        visibleBackgroundItems = results.getRangeItems();
                    }

                    results.getUpdates(remoteSet);
                    // When this set is also the selection model's set, the range becomes the
                    // background list if there is no current selection, and the selected list
                    // otherwise. In both cases it is colorized before rendering, because indexing
                    // and routing read group ids.
                    if (contentItemSelectionModel.getItems() == remoteSet) {
                        if (contentItemSelectionModel.getCurrentSelection() == null) {
                            visibleBackgroundItems = results.getRangeItems();
                            visibleSelectedItems = null;
                        } else {
                            visibleSelectedItems = results.getRangeItems();
                        }
                        contentItemColorModel.colorize(results.getRangeItems(), new ReadyHandler() {
                            @Override
                            public void onReady() {
                                // Colorizing is asynchronous, so a newer fetch may have replaced
                                // this one in the meantime.
                                if (isCancelled()) {
                                    return;
                                }

                                if (pendingViewportChanged) {
                                    renderNeeded = true;
                                } else {
                                    prepareToRender();
                                }
                            }
                        });
                    } else if (pendingViewportChanged) {
                        renderNeeded = true;
                    } else {
                        prepareToRender();
                    }
                }
            });
    }

    @Override
    public void onPresenterLoaded(String name, PresenterWidget presenter) {
    }

    /**
     * A null or unmapped document removes the highlight. A new document is wrapped as a spatial
     * item, scrolled into view, and highlighted once the viewport is ready. The document that is
     * already highlighted is left as it is.
     */
    @Override
    public void onCurrentObjectSet(CurrentObjectSetEvent<DocumentDTO> event) {
        final DocumentDTO doc = event.getObject();
        if (doc == null || isUnmapped(doc)) {
            unhighlightItems();
        } else if (highlightedItem == null || doc.getId() != highlightedItem.get()) {
            mouseOverItem = new SpatialIndex.SpatialItem<Integer>() {
                public Integer get() {
                    return doc.getId();
                }

                public int getX() {
                    return doc.getX();
                }

                public int getY() {
                    return doc.getY();
                }
            };
            final CoordPoint location = new CoordPoint(doc.getX(), doc.getY());
            viewport.ensureVisible(location, new ReadyHandler() {
                @Override
                public void onReady() {
                    highlightMouseOverItem(location);
                }
            });
        }
    }

    /**
     * Clearing highlightedItem makes the next highlight call proceed even for the same dot. Only a
     * null selection, meaning all documents, is handled here.
     */
    @Override
    public void onChangeSelection(ChangeSelectionEvent event) {
        highlightedItem = null;
        if (event.getSelection() == null) {
            logger.fine("onChangeSelection(): Selecting all documents");
            boolean fromHistory = event.getSelectionSource() == Selection.Source.HISTORY;
            contentItemSelectionModel
                .setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);
            // A missing or expired set (as before the map's first fetch, for a slice restored
            // from the URL) is queried and selected once it arrives.
            if (backgroundItems == null || backgroundItems.isExpired()) {
                queryAllContentItems(viewport.getViewport(), true);
            } else {
                contentItemSelectionModel.select(
                    null, backgroundItems, event.getSelectionSource(), null, event.isSortOnly());
            }
        }
    }


    @Override
    public void onTopTenPageChanged(TopTenPageChangedEvent event) {
        updateTopTenAndHighlightedPinPositions();
    }

    /**
     * Places one pin on each top-ten item and hides the unused pins, then shows the rollover pin
     * on the highlighted dot. Both kinds of pin are drawn only while the page shows pins.
     */
    private void updateTopTenAndHighlightedPinPositions() {
        int used = 0;
        if (topTenPage.getItems() != null && topTenPage.isShowPins()) {
            for (ContentItemDTO item : topTenPage.getItems()) {
                // Pins are used in page order from the front of the pool.
                final ImageShape shape = topTenShapes[used++];

                shape.setX(item.getX());
                shape.setY(item.getY());
                shape.setVisible(true);

                if (shape.getDisplay() == null) {
                    display.getGraphics().add(shape);
                }
            }
        }

        // Clear unused shapes.
        for (int i = used; i < topTenShapes.length; i++) {
            topTenShapes[i].setVisible(false);
        }

        // Show pin for rolled-over doc.
        if (highlightedItem != null && topTenPage.isShowPins()) {
            rollOverDocShape.setX(highlightedItem.getX());
            rollOverDocShape.setY(highlightedItem.getY());
            rollOverDocShape.setVisible(true);

            if (rollOverDocShape.getDisplay() == null) {
                display.getGraphics().add(rollOverDocShape);
            }
        } else {
            rollOverDocShape.setVisible(false);
        }
    }

    /**
     * Marks change only which dots are crosses, so the existing index is reused and only the
     * layers are redrawn.
     */
    @Override
    public void onMarkListChanged(MarkListChangedEvent event) {
        renderShapes();
    }

    /**
     * Works only for a GroupSelection: it drops layers of groups that are no longer selected and
     * gives each selected group an empty array sized by its item count. Fill colors come from the
     * scheme's numbered group key when the color index is in range, from the temporary fill for
     * the over-colored index, and from the value in hex otherwise; for example, 255 gives "ff".
     */
    private void createColorParticles() {
        Selection selection = contentItemSelectionModel.getCurrentSelection();

        if (selection instanceof GroupSelection) {
            GroupSelection groupsel = (GroupSelection) selection;

            for (Iterator<Map.Entry<Integer, Particles>> iterator
                 = coloredParticles.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, Particles> entry = iterator.next();

                if (!groupsel.getGroupIds().contains(entry.getKey())) {
                    // Hidden before removal, because taking an entry out of the map does not take
                    // the layer off the graphics.
                    coloredParticles.get(entry.getKey()).setVisible(false);
                    iterator.remove();
                }
            }

            // Create new arrays for each group
            for (Integer groupId : ((GroupSelection) selection).getGroupIds()) {

                // retrieve map with selection colors & item count
                Map<Integer, Integer> map =
                    contentItemColorModel.getSelectionColors();

                // A group missing from the color map gets a zero-length array.
                Integer itemCount = (map.get(groupId) == null) ? 0 : map.get(groupId);
                Integer groupColor = contentItemColorModel.getGroupColor(groupId);

                String fillClr;
                if (groupColor >= ContentItemColorModel.MIN_COLOR_INDEX && groupColor <= ContentItemColorModel.MAX_COLOR_INDEX) {
                    fillClr = prefs.getColorScheme().getString("GROUP_COLOR" + groupColor);
                } else if (groupColor == ContentItemColorModel.OVER_COLORED_INDEX) {
                    fillClr = prefs.getColorScheme().TEMPORARY_DOCUMENT_FILL_COLOR();
                } else {
                    fillClr = Integer.toHexString(groupColor);
                }

                if (!(coloredParticles.containsKey(groupId))) {
                    // Created with fill 0 and then given the group color, and sized by the current
                    // dot size preference.
                    Particles p = new Particles(coloredParticleZIndex, null, 0,
                        0, borderColor, 1, Integer.parseInt(prefs.getDotSize()));
                    p.setFillColor(GraphicsUtils.toColor(fillClr));
                    p.setXY(new int[itemCount * 2]);
                    coloredParticles.put(groupId, p);
                } else {
                    coloredParticles.get(groupId).setXY(new int[itemCount * 2]);
                    coloredParticles.get(groupId).setFillColor(GraphicsUtils.toColor(fillClr));
                }
            }
        }
    }

    /**
     * Template for top ten doc pins.
     */
    interface Template extends SafeHtmlTemplates {
        /**
         * The content fills placeholder {0} and the style fills {1}; SafeHtmlTemplates checks both
         * before building the markup.
         */
        @SafeHtmlTemplates.Template("<div style='{1}'>{0}</div>")
        SafeHtml topTenPin(SafeHtml content, SafeStyles style);
    }
}
