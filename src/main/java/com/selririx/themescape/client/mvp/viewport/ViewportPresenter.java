/*
 * Turns mouse, wheel and key input on the map view into pans, zooms and calls on an ordered list
 * of layers, and keeps the viewport model, the view and the browser place history in step. Input
 * is offered to the layers from the last list entry to the first, and the first layer that returns
 * true ends the dispatch. A viewport change arrives as a ChangeViewportEvent, runs either at once
 * or through a ViewportTransition, and ends in completeViewportChange, which writes the model,
 * updates the place and fires a deferred ViewportChangedEvent. Selection layers are loaded on
 * demand through async providers and cached by mode. Whether a cached layer is in the layers list
 * decides whether it gets input. Mouse-down, move and up share the panning, capture and mouse-down
 * fields to form one drag.
 */
package com.selririx.themescape.client.mvp.viewport;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.annotations.ContentSlot;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.selririx.themescape.client.command.CommandEvent;
import com.selririx.themescape.client.command.CommandManager;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ChangeViewportHandler;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.RequestViewportEvent;
import com.selririx.themescape.client.event.RequestViewportHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.graphics.Graphics;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.doctable.SelectionModePresenter;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay.MouseMode;
import com.selririx.themescape.client.mvp.viewport.layer.Layer;
import com.selririx.themescape.client.place.ViewportAndSelectionPlace;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DisclosureRange;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The manager for the map display.
 */
@Singleton
public class ViewportPresenter extends PresenterWidget<ViewportDisplay> implements MapOpenedEventHandler,
    RequestViewportHandler, ChangeViewportHandler, ChangeSelectionHandler, MouseWheelHandler,
    DoubleClickHandler, MouseMoveHandler, MouseOverHandler, MouseOutHandler, MouseDownHandler,
    MouseUpHandler, KeyUpHandler, KeyDownHandler, LayerManager {

  private static Logger logger = Logger.getLogger(ViewportPresenter.class.getName());

  /**
   * Slot key under which onBind places the selection mode presenter.
   */
  @ContentSlot
  public static final Object SLOT_SelectionMode = new Object();

  private final ViewportModel viewport;
  private final PlaceManager placeManager;
  private final CommandManager commandManager;
  private final ViewportAndSelectionPlace place;
  /**
   * Injected list, held by reference and changed in place by addLayer, removeLayer, the mouse mode
   * handler and lazy installs. Dispatch runs from its end, so an appended layer gets input first.
   */
  private final List< Layer> layers;
  /**
   * Used only by installLazyLayer; a mode with no provider gets no layer.
   */
  private final Map<SelectionMode, AsyncProvider<Layer>> selectionProviders;
  /**
   * Passed to every ViewportTransition. A value of zero also scales wheel steps by
   * nonAnimatedZoomSpeedup, and any non-zero value turns on the rubber-band margin while panning.
   */
  private final int viewportAnimationDuration;
  private final Resources rc;
  private final UIMessages msg;
  /**
   * Milliseconds the highlight timer waits after the deferred hover refresh has run.
   */
  private final int highlightDelay;
  /**
   * Factor used by the zoom-out button. Zoom-in and double-click use its reciprocal, so a step of
   * 2 gives zoom(0.5).
   */
  private final double viewportZoomStep;
  /**
   * Base that is raised to the normalized wheel delta in onMouseWheel.
   */
  private final double mouseWheelZoomStep;
  private final double nonAnimatedZoomSpeedup;
  /**
   * Scale applied to a copy of the extents while panning, so a drag can run past the map edge;
   * mouse-up then constrains the box and snaps it back.
   */
  private final double viewportRubberBand;
  /**
   * When non-null, this title wins over the map name carried by MapOpenedEvent.
   */
  private final String mapTitle;
  private final SelectionModePresenter selectionModePresenter;

  /**
   * Lazily loaded layers by mode. Entries are only ever added, never removed. Showing or hiding a
   * layer is done by adding it to or removing it from layers.
   */
  private HashMap<SelectionMode, Layer> selectionLayers = new HashMap<SelectionMode, Layer>();


  /**
   * View-relative pixel position of the last event passed through toCoord; layers read it through
   * getEventViewX and getEventViewY.
   */
  private int eventViewX;
  private int eventViewY;

  /**
   * Set by a mouse-down that no layer consumed while no item was hovered; cleared by mouse-up.
   */
  private boolean panning = false;
  /**
   * True while the view holds mouse capture. Capture is taken on the first move of a pan and
   * released on mouse-up.
   */
  private boolean captured = false;
  /**
   * Every mouse move sets this and every mouse-down clears it, so a click only reaches the layers
   * if no move came between its mouse-down and the click.
   */
  private boolean ignoreClick = false;
  /**
   * Client position where the pan began. It is reset to 0 on mouse-up, and also when an active
   * transition is cancelled.
   */
  private int mouseDownX;
  private int mouseDownY;
  /**
   * Pan start time, used with mouseMoveCounter to work out the move rate.
   */
  private long mouseDownStamp = 0;
  /**
   * Last client position seen. It is set to -1 on mouse over and out, so the next move is never
   * mistaken for a repeat.
   */
  private int mouseMoveX = -1;
  private int mouseMoveY = -1;
  private int mouseMoveCounter = 0;
  /**
   * Client pixel delta between consecutive moves; the simple pan uses it directly.
   */
  private int mouseMomentumX;
  private int mouseMomentumY;
  /**
   * False until completeViewportChange first pushes a place; its value is passed to updateHistory.
   */
  private boolean initialPlaceFired = false;
  /**
   * Hovered item as recorded by the deferred refresh in onMouseMove. While it is non-null,
   * mouse-down does not start a pan.
   */
  private Object mouseOverItem;
  /**
   * Layer whose item the highlight timer last highlighted, kept so that layer can be told to
   * unhighlight.
   */
  private Layer highlightedItemLayer;
  private Timer mouseOverTimer;
  /**
   * Layer that consumed the last mouse move; it gets onMouseOut when another layer takes over.
   */
  private Layer lastMoveLayer;
  /**
   * Either the frame rate of the last finished transition or the pan move rate; shown only in the
   * debug label.
   */
  private float lastFps;

  /**
   * Set the viewport up.
   */
  @Inject
  public ViewportPresenter(
      final ViewportModel viewport,
      final ViewportDisplay display,
      final Resources rc,
      final UIMessages msg,
      final EventBus eventBus,
      final PlaceManager placeManager,
      final CommandManager commandManager,
      final List<Layer> layers,
      final Map<SelectionMode, AsyncProvider<Layer>> selectionProviders,
      final ViewportAndSelectionPlace place,
      final SelectionModePresenter selectionModePresenter,
      final @Named("debug")boolean debug,
      final @Named("sdl")boolean showDebugLabel,
      final @Named("tl")String mapTitle,
      final @Named("vad")int viewportAnimationDuration,
      final @Named("hld")int highlightDelay,
      final @Named("vpzs")double viewportZoomStep,
      final @Named("mwzs")double mouseWheelZoomStep,
      final @Named("nazs")double nonAnimatedZoomSpeedup,
      final @Named("vrb")double viewportRubberBand
      ) {
    // Every setting is stored as given. The injected layers list and the selection-mode presenter
    // are kept by reference, not copied.
    super(eventBus, display);

    this.msg = msg;
    this.viewportAnimationDuration = viewportAnimationDuration;
    this.viewport = viewport;
    this.placeManager = placeManager;
    this.commandManager = commandManager;
    this.place = place;
    this.layers = layers;
    this.rc = rc;
    this.selectionProviders = selectionProviders;
    this.highlightDelay = highlightDelay;
    this.viewportZoomStep = viewportZoomStep;
    this.mouseWheelZoomStep = mouseWheelZoomStep;
    this.nonAnimatedZoomSpeedup = nonAnimatedZoomSpeedup;
    this.viewportRubberBand = viewportRubberBand;
    this.mapTitle = mapTitle;
    this.selectionModePresenter = selectionModePresenter;

    // display debug data
    display.getDebugLabelVisibility().setVisible(debug || showDebugLabel);

    // update html title
    if (mapTitle != null) {
      // A title set here is never overwritten, because onMapOpened only applies the map name when
      // mapTitle is null.
      display.getMapTitle().setText(mapTitle);
      Document.get().setTitle("Themescape - "+ mapTitle);
    }
  }

  /**
   * Wires the view in this order: slot content, undo/redo, the zoom buttons, click forwarding, DOM
   * and bus handlers, layer binding, and finally the mouse mode. Layers are bound after the
   * handlers are registered, while the layers list is still the injected one.
   */
  @Override protected void onBind() {

    setInSlot(SLOT_SelectionMode, selectionModePresenter, false);

    // undo/redo ui management.
    getEventBus().addHandler(CommandEvent.TYPE, new CommandEvent.Handler(){
      @Override
      public void onCommand(final CommandEvent event) {
        // Every command run, undone or redone can change what can be undone and the busy state, so
        // the buttons are refreshed after each one.
        updateUndoRedo();
      }
    });

    getView().getUndo().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "undo-clicked");
        commandManager.undo(null);
      }
    });

    getView().getRedo().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "redo-clicked");
        commandManager.redo(null);
      }
    });

    // Sets the initial undo/redo state before any CommandEvent has arrived.
    updateUndoRedo();

    // zoom in.
    getView().getZoomInButton().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "zoom-in-clicked");
        // Uses the reciprocal of the step, so with a step above one this zooms in, mirroring the
        // zoom-out button below.
        viewport.zoom(1.0/viewportZoomStep);
      }
    });

    // zoom out.
    getView().getZoomOutButton().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "zoom-out-clicked");
        viewport.zoom(viewportZoomStep);
      }
    });

    // set viewport to full visible area
    getView().getZoomResetButton().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "full-view-clicked");
        viewport.zoomReset();
      }
    });

    // forward click events to the layers.
    getView().addClickHandler(new ClickHandler(){
      @Override
      public void onClick(final ClickEvent event) {
        // The event is consumed before the ignoreClick check, so a click that ends a drag does not
        // bubble either.
        event.preventDefault();
        event.stopPropagation();
        if (ignoreClick) {
          return;
        }
        // Layers are asked from the last entry to the first; the first one returning true stops
        // the loop, and an unconsumed click does nothing more.
        CoordPoint coord = toCoord(event);
        for (int i=layers.size()-1;i>=0;i--) {
          Layer layer = layers.get(i);
          if (layer.onClick(coord)) {
            return;
          }
        }
      }
    });

    // register event handlers
    getView().addMouseWheelHandler(this);
    getView().addDoubleClickHandler(this);
    getView().addMouseMoveHandler(this);
    getView().addMouseOverHandler(this);
    getView().addMouseOutHandler(this);
    getView().addMouseDownHandler(this);
    getView().addMouseUpHandler(this);
    getView().addKeyDownHandler(this);
    getView().addKeyUpHandler(this);
    getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
    getEventBus().addHandler(RequestViewportEvent.TYPE, this);
    getEventBus().addHandler(ChangeViewportEvent.TYPE, this);
    getEventBus().addHandler(MapOpenedEvent.TYPE, this);

    // bind layers.
    for (Layer layer : layers) {
      layer.bind(this);
    }

    // bind drawing mode.
    getView().getMouseMode().setValue(MouseMode.NAVIGATION);
    getView().getMouseMode().addValueChangeHandler(new ValueChangeHandler<MouseMode>(){
      @Override
      public void onValueChange(final ValueChangeEvent<MouseMode> event) {

        // Builds the tracking name from the enum name, for example FREE_SELECTION becomes
        // "free-selection-clicked".
        String actionVal = event.getValue().toString().toLowerCase().replace('_', '-');
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", actionVal +"-clicked");

        switch (event.getValue()) {
          case SIMPLE_SELECTION:
          case FREE_SELECTION:
            Layer cachedLayer = selectionLayers.get(SelectionMode.MANUAL);
            if (cachedLayer == null) {
              // Passing a null event loads and appends the MANUAL layer without re-firing
              // anything.
              installLazyLayer(SelectionMode.MANUAL, null);
            }
            else if (!layers.contains(cachedLayer)) {
              // The cached layer is re-appended at the end of the list, so it gets input ahead of
              // the layers before it.
              layers.add(cachedLayer);
            }
            break;
          default:
            // Any non-selection mode takes the MANUAL layer out of the list but keeps it cached
            // for later reuse.
            Layer manualLayer = selectionLayers.get(SelectionMode.MANUAL);
            if (manualLayer != null && layers.contains(manualLayer)) {
              removeLayer(manualLayer);
            }
        }
      }
    });
  }

  /**
   * A button is enabled only when its stack is non-empty and the manager is not busy. The tooltip
   * names the pending command in lower case, or falls back to a generic text when no name is
   * available.
   */
  private void updateUndoRedo() {
    getView().getUndoEnabled().setEnabled(commandManager.hasUndo() && !commandManager.isBusy());
    getView().getRedoEnabled().setEnabled(commandManager.hasRedo() && !commandManager.isBusy());
    getView().getUndoTooltip().setText(commandManager.getUndoableName() != null ?
        msg.mainUndo(commandManager.getUndoableName().toLowerCase()) :
        msg.viewportUndo());
    getView().getRedoTooltip().setText(commandManager.getRedoableName() != null ?
        msg.mainRedo(commandManager.getRedoableName().toLowerCase()) :
        msg.viewportRedo());
  }

  /**
   * Stops an animation in progress and resets the pan origin to 0. Nothing is touched when no
   * transition is active.
   */
  private void cancelTransition() {
    if (viewport.getActiveTransition() != null) {
      viewport.cancelTransition();
      mouseDownX = 0;
      mouseDownY = 0;
    }
  }

  /**
   * Cancels only a pending highlight; an item that is already highlighted stays highlighted.
   */
  private void cancelMouseOver() {
    if (mouseOverTimer != null) {
      mouseOverTimer.cancel();
      mouseOverTimer = null;
    }
  }

  @Override
  public void onRequestViewport(final RequestViewportEvent event) {
    // A pending highlight is dropped before the model is given the requested window, so it cannot
    // fire on a viewport that is about to move.
    cancelMouseOver();
    viewport.setVisibleArea(event.getViewportWindow(), event.isHistoryOriginated(), true);
  }

  @Override
  public void onChangeViewport(final ChangeViewportEvent event) {

    cancelMouseOver();
    if (viewport.getVisibleArea() != null && !event.getVisibleArea().equals(viewport.getVisibleArea())) {
      // hide any tooltips.
      getView().hideTooltip(false);
      if (!event.isAnimate()) {
        completeViewportChange(event.getViewportWindow(), event.getVisibleArea(), event.getDisclosureRange(), event.isHistoryOriginated());
      }
      else {
        CoordBox from = viewport.getVisibleArea();
        CoordBox to = event.getVisibleArea();
        // Animates from the model's current visible area to the target over
        // viewportAnimationDuration. When done, it records the transition's frame rate, clears the
        // active transition, and then commits the change.
        ViewportTransition newTransition = new ViewportTransition(from, to, getView(), viewportAnimationDuration){
          @Override
          public void onDone() {
            assert viewport.getActiveTransition()!=null;
            lastFps=viewport.getActiveTransition().getFramesPerSecond();
            getView().getDebugLabel().setValue("fps: "+ lastFps);
            viewport.cancelTransition();
            completeViewportChange(event.getViewportWindow(), event.getVisibleArea(), event.getDisclosureRange(), event.isHistoryOriginated());
          }
        };
        // pick up where intermediate transition has left.
        if (viewport.getActiveTransition() != null) {
          // The intermediate box is read before cancelTransition, since it comes from the old
          // transition. Starting there avoids a jump back to the old visible area when the target
          // changes mid-animation.
          newTransition.setOrigin(viewport.getActiveTransition().getIntermediate());
          cancelTransition();
        }
        viewport.startTransition(newTransition);
      }
    }
    else {
      // visible area unchanged: complete the change deferred.
      Scheduler.get().scheduleDeferred(new Command(){
        @Override
        public void execute() {
          completeViewportChange(event.getViewportWindow(), event.getVisibleArea(), event.getDisclosureRange(), event.isHistoryOriginated());
        }
      });
    }
  }

  /**
   * Commits a viewport change. The view gets the box first, then the model gets the window,
   * visible area and disclosure range. The place history is updated only when the change did not
   * come from history, so a history-driven change is not pushed back into it. Last,
   * ViewportChangedEvent is fired deferred.
   */
  public void completeViewportChange(
      final CoordBox viewportWindow,
      final CoordBox visibleArea,
      final DisclosureRange disclosure,
      final boolean fromHistory) {

    logger.fine("Viewport Change Final Step");
    cancelMouseOver();
    getView().getViewport().setValue(visibleArea);
    viewport.setViewport(viewportWindow);
    viewport.setVisibleArea(visibleArea);
    viewport.setDisclosureRange(disclosure);
    logger.fine("Setting viewport");
    logger.fine("Firing viewport changed event");
    if (!fromHistory) {

      // Fills a "vp-sel" request from the current state through the injected place.
      PlaceRequest placeRequest = place.prepareRequest(new PlaceRequest("vp-sel"));
      String currentPlace = placeManager.getCurrentPlaceRequest().getNameToken();

      // Already on "vp-sel": only the history entry is updated. From any other place, "vp-sel" is
      // revealed instead.
      if ("vp-sel".equals(currentPlace)) {

        logger.fine("Firing place changed event");
        placeManager.updateHistory(placeRequest, initialPlaceFired);
      }
      else {

        placeManager.revealPlace(placeRequest);
      }
      initialPlaceFired = true;
    }

    // fire event to sync ui
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand(){
      @Override
      public void execute() {
        getEventBus().fireEvent(new ViewportChangedEvent());
      }
    });

    logger.fine("Viewport Change Done");
  }

  /**
   * Gives the model and the graphics the map extents. The viewport window and visible area are
   * seeded with the extents only on the first map, while the model viewport is still null.
   */
  @Override
  public void onMapOpened(final MapOpenedEvent event) {
    final CoordBox ext = event.getResult().getExtents();
    // first time init.
    viewport.setExtents(ext);
    // first time init.
    getView().getGraphics().setCoordSpace(ext);
    // on init, set the current viewport to be the same as visible area.
    if (viewport.getViewport() == null) {
      viewport.setViewport(ext);
      viewport.setVisibleArea(ext);
      getView().getViewport().setValue(ext);
    }
    viewport.setDisclosureConsts(event.getResult().getDisclosureConstants());

    // update html mapTitle
    String mapName = event.getResult().getName();
    // The map name is used for the view label and the page title only when no title was injected.
    if (mapTitle == null && mapName != null) {
      getView().getMapTitle().setText(event.getResult().getName());
      Document.get().setTitle("Themescape - "+ mapName);
    }

    // trigger recalibrate
    viewport.setVisibleArea(viewport.getVisibleArea(), false, true);

    // disable label editing for published items.
    MapEntryDTO mapEntry = event.getResult().getMapEntry();
    // Label editing stays enabled when there is no map entry or the entry is unpublished; a
    // published entry disables it.
    boolean writable = mapEntry == null || !mapEntry.isPublished();
    getView().getLabelEditEnabled().setEnabled(writable);
  }

  @Override
  protected void onUnbind() {
  }

  @Override
  protected void onReveal() {
    // trigger a size event so that graphics can update their size.
    getView().updateSize();
  }

  /**
   * Add layer to the viewport - to be rendered inside the viewport.
   */
  @Override
  public void addLayer(final Layer layer) {
    // The layer is appended, so it becomes the first to get input. Duplicates are not checked
    // here; callers in this class check contains first.
    layers.add(layer);
  }

  /**
   * Remove layer from the viewport.
   */
  @Override
  public void removeLayer(final Layer layer) {
    // Removes only the first occurrence, following List.remove(Object).
    layers.remove(layer);
  }

  /**
   * Makes the layer for the new selection mode the one that receives input first. The MANUAL layer
   * is left in place only when the new mode is not MANUAL and the mouse mode is FREE_SELECTION or
   * SIMPLE_SELECTION. When the new mode is MANUAL, it is removed and then re-appended at the end.
   */
  @Override
  public void onChangeSelection(final ChangeSelectionEvent event) {
    Layer manualLayer = selectionLayers.get(SelectionMode.MANUAL);
    // keep the manual layer only while a manual mouse selection mode is active
    if (event.getMode() == SelectionMode.MANUAL ||
        getView().getMouseMode().getValue() != MouseMode.FREE_SELECTION &&
        getView().getMouseMode().getValue() != MouseMode.SIMPLE_SELECTION) {
      manualLayer = null;
    }
    // remove layers below any of the selection layers so that the z-index stays the same.
    for (Layer layer : selectionLayers.values()) {
      if (manualLayer == layer || !layers.contains(layer)) {
        // the manual layer stays because it is connected with the toolbar mouse selection modes.
        continue;
      }
      layers.remove(layer);
    }

    if (selectionLayers.containsKey(event.getMode())) {
      Layer layer = selectionLayers.get(event.getMode());
      if (!layers.contains(layer)) {
        layers.add(layer);
      }
    }
    else {
      // if the layer was not previously installed, install it now.
      installLazyLayer(event.getMode(), event);
    }
  }


  /**
   * Turns one wheel notch into a zoom around the pointer. The delta is normalized, scaled when
   * animation is off, and any delta between -1 and 1 is ignored. For example, with a step of 1.25,
   * a delta of -2 gives (1/1.25)^2 = 0.64 and zooms in. A delta of 2 gives 1.5625 and zooms out.
   */
  @Override
  public void onMouseWheel(final MouseWheelEvent event) {
    logger.finer("onMouseWheel "+ event.toDebugString());
    event.preventDefault();
    event.stopPropagation();
    CoordPoint coord = toCoord(event);
    float delta = BrowserUtils.normalizeMouseWheelVelocity(event.getNativeEvent());
    // if no animation, scale the zooming per step.
    if (viewportAnimationDuration == 0) {
      delta *= nonAnimatedZoomSpeedup;
    }
    if (delta <= -1) {
      ThemescapeAnalytics.trackEvent("di-themescape-map", "zoom-in-mouse-scroll");
      double factor = Math.pow(1.0/mouseWheelZoomStep, -delta);
      viewport.zoom(factor, coord, false);
    }
    else if (delta >= 1) {
      ThemescapeAnalytics.trackEvent("di-themescape-map", "zoom-out-mouse-scroll");
      double factor = Math.pow(mouseWheelZoomStep, delta);
      viewport.zoom(factor, coord, false);
    }
    event.getNativeEvent().stopPropagation();
  }

  /**
   * Layers get the double-click first, topmost first. If none consumes it, the view zooms in by
   * the reciprocal of viewportZoomStep, centred on the pointer. Nothing happens before a viewport
   * exists.
   */
  @Override
  public void onDoubleClick(final DoubleClickEvent event) {
    logger.finer("onDoubleClick "+ event.toDebugString());
    event.preventDefault();
    event.stopPropagation();

    if (viewport.getViewport() == null) {
      return;
    }
    CoordPoint coord = toCoord(event);
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      if (layer.onDoubleClick(coord)) {
        return;
      }
    }

    viewport.zoom(1.0/viewportZoomStep, coord, false);
    event.getNativeEvent().stopPropagation();
  }

  /**
   * Shows the frame rate, the pointer in map coordinates, the view size, the visible area and the
   * graphics object.
   */
  private void printDebugLabel(final CoordPoint coord) {
    getView().getDebugLabel().setValue("fps: + "+ lastFps +
        " cur: ["+ coord.getRoundedX() +","+ coord.getRoundedY() +"]"+
        " vw: ["+ getView().getViewWidth() +"x"+ getView().getViewHeight() +"]" +
        " vp: ["+ viewport.getVisibleArea() +"]" +
        " g:"+ getView().getGraphics());
  }

  /**
   * While panning, moves the view only and commits nothing to the model. Otherwise it offers hover
   * to the layers and schedules highlighting. ignoreClick is set before the null-viewport return,
   * so any move suppresses the next click.
   */
  @Override
  public void onMouseMove(final MouseMoveEvent event) {
    event.preventDefault();
    event.stopPropagation();
    // immediately ignore any subsequent clicks after a drag operation.
    ignoreClick = true;
    if (viewport.getViewport() == null) {
      return;
    }
    logger.finest("onMouseMove "+ event.toDebugString());
    CoordPoint coord = toCoord(event);

    // expensive to fire off the precision mapping. no need to do so unless the exact coords have
    // changed.  this may be due to a mouse over event triggering a mouse move.
    // the same is true for mouse out/over.
    if (event.getClientX() == mouseMoveX && event.getClientY() == mouseMoveY) {
      logger.finest("onMouseMove called with the same coords. ignored");
      event.stopPropagation();
      return;
    }

    // Delta to the previous position. For example, x going from 100 to 104 gives a momentum of 4.
    mouseMomentumX = event.getClientX() - mouseMoveX;
    mouseMomentumY = event.getClientY() - mouseMoveY;
    mouseMoveX = event.getClientX();
    mouseMoveY = event.getClientY();

    if (panning) {
      // Capture is taken on the first move of a drag, so moves and the mouse-up keep arriving
      // while the pointer is outside the view.
      if (!captured) {
        getView().setCapture();
        captured = true;
      }

      // Moves per second since mouse-down, in long division. For example, 30 moves in 500 ms gives
      // 30000/500 = 60. A zero interval yields 0 instead of dividing by zero.
      long timeDelta = System.currentTimeMillis() - mouseDownStamp;
      mouseMoveCounter++;
      lastFps = (timeDelta != 0)
          ? (mouseMoveCounter * 1000)/timeDelta
          : 0;

      cancelMouseOver();

      Graphics g = getView().getGraphics();
      if (g.getViewport() == null) {
        // simple pan
        g.pan(mouseMomentumX, mouseMomentumY);
      }
      else {
        // translate both points to coords first so that a mouse-down coordinate outside of the
        // coord space (i.e. too far left/top) is handled properly.
        CoordPoint movePoint = g.toCoord(new CoordPoint(event.getClientX(), event.getClientY()));
        CoordPoint downPoint = g.toCoord(new CoordPoint(mouseDownX, mouseDownY));

        // scaled pan
        double dx = movePoint.getX() - downPoint.getX();
        double dy = movePoint.getY() - downPoint.getY();

        CoordBox target = new CoordBox(viewport.getVisibleArea());
        target.move(-dx, -dy);
        CoordBox panExtents = new CoordBox(viewport.getExtents());
        // The enlarged margin applies when the whole map is shown or animation is on. Otherwise
        // the target is held strictly inside the extents.
        if (viewport.getVisibleArea().equals(panExtents) || viewportAnimationDuration != 0) {
          panExtents.scale(viewportRubberBand);
        }
        viewport.constrainMinMax(target, panExtents);
        // Only the view shows the dragged box; onMouseUp reads it back from there.
        getView().getViewport().setValue(target);

      }
      printDebugLabel(coord);
      return;
    }
    else {
      printDebugLabel(coord);
      // The first layer, topmost first, that consumes the move becomes lastMoveLayer, and the
      // layer that held it before gets onMouseOut.
      boolean consumed = false;
      for (int i=layers.size()-1;i>=0;i--) {
        final Layer layer = layers.get(i);
        if (layer.onMouseMove(coord, event.isShiftKeyDown(), event.isControlKeyDown(), event.isAltKeyDown())) {
          consumed = true;
          if (layer != lastMoveLayer) {
            if (lastMoveLayer != null) {
              lastMoveLayer.onMouseOut();
            }
            lastMoveLayer = layer;
          }
          // refresh
          if (layer.getMouseOverItem() != mouseOverItem) {
            Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
              @Override
              public boolean execute() {
                mouseOverItem = layer.getMouseOverItem();
                if (highlightedItemLayer != null && (mouseOverItem == null || highlightedItemLayer !=  layer)) {
                  highlightedItemLayer.unhighlightItems();
                }
                cancelMouseOver();
                if (mouseOverItem != null) {
                  mouseOverTimer = new Timer() {
                    @Override
                    public void run() {
                      if (mouseOverItem != layer.getMouseOverItem()) {
                        return;
                      }
                      logger.fine("mouseOverItem Highlight "+ mouseOverItem);
                      layer.highlightMouseOverItem(coord);
                      highlightedItemLayer = layer;
                    }
                  };
                  mouseOverTimer.schedule(highlightDelay);
                }
                return false;
              }
            }, 500);
          }
          break;
        }
      }
      // When no layer wants the pointer, any highlight is cleared, the hover state is reset and
      // the open-hand cursor is shown.
      if (!consumed) {
        if (highlightedItemLayer != null) {
          highlightedItemLayer.unhighlightItems();
        }
        mouseOverItem = null;
        highlightedItemLayer = null;
        getView().getCursorStyle().setValue(rc.style().cursorOpenHand());
      }
    }
  }

  @Override
  public void onMouseOver(final MouseOverEvent event) {
    logger.finer("onMouseOver "+ event.toDebugString());
    event.preventDefault();
    event.stopPropagation();
    // Resetting the last position makes the next move pass the repeat check. Every layer is
    // notified, and none can stop the loop.
    mouseMoveX = -1;
    mouseMoveY = -1;
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      layer.onMouseOver();
    }
  }

  @Override
  public void onMouseOut(final MouseOutEvent event) {
    logger.finer("onMouseOut "+ event.toDebugString());
    event.preventDefault();
    event.stopPropagation();
    // Same reset as in onMouseOver, so re-entering at the exact exit point still counts as a move.
    mouseMoveX = -1;
    mouseMoveY = -1;
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      layer.onMouseOut();
    }
  }

  /**
   * A press starts a pan only if no layer, asked topmost first, consumes it and nothing is
   * hovered. A press while already panning is ignored. A running animation and a pending highlight
   * are cancelled first.
   */
  @Override
  public void onMouseDown(final MouseDownEvent event) {
    event.preventDefault();
    event.stopPropagation();

    if (viewport.getViewport() == null) {
      return;
    }
    logger.fine("onMouseDown "+ event.toDebugString());
    ignoreClick = false;
    if (panning) {
      return;
    }

    cancelTransition();
    cancelMouseOver();

    // handle any layer intercepts.
    CoordPoint coord = toCoord(event);
    boolean consumed = false;
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      if (layer.onMouseDown(coord, event.isShiftKeyDown(), event.isControlKeyDown(), event.isAltKeyDown())) {
        consumed = true;
        break;
      }
    }
    if (!consumed && mouseOverItem == null) {
      panning = true;
      mouseDownStamp = System.currentTimeMillis();
      mouseMoveCounter = 0;
      mouseDownX = event.getClientX();
      mouseDownY = event.getClientY();
      getView().getCursorStyle().setValue(rc.style().cursorClosedHand());
    }
  }

  /**
   * Ends a pan or passes the release to the layers. A pan commits the dragged box from the view to
   * the model, snapping it back inside the extents and to the zoom grid. When the box needs no
   * correction, it is committed at once. Otherwise it animates there and is committed in onDone. A
   * release during an animation reaches no layer.
   */
  @Override
  public void onMouseUp(final MouseUpEvent event) {
    event.preventDefault();
    event.stopPropagation();

    if (viewport.getViewport() == null) {
      return;
    }
    logger.fine("onMouseUp "+ event.toDebugString());

    cancelMouseOver();
    CoordPoint coord = toCoord(event);

    // handle any panning snapback.
    if (panning) {
      Graphics g = getView().getGraphics();
      // With no graphics viewport, the simple pan path was used, and nothing is committed here.
      if (g.getViewport() != null) {
        final CoordBox target = getView().getViewport().getValue();
        final CoordBox constrainedTarget = new CoordBox(target);

        // ensure constrained insideextents
        viewport.constrainMinMax(constrainedTarget);

        // ensure clean zoom levels.
        viewport.snapToGrid(constrainedTarget);

        cancelTransition();
        if (constrainedTarget.equals(target)) {
          viewport.setVisibleArea(target, false, false);
        }
        else  {
          viewport.startTransition(new ViewportTransition(target, constrainedTarget, getView(), viewportAnimationDuration){
            @Override
            public void onDone() {
              lastFps=viewport.getActiveTransition().getFramesPerSecond();
              getView().getDebugLabel().setValue("fps: + "+ lastFps);
              viewport.cancelTransition();
              viewport.setVisibleArea(constrainedTarget, false, false);
            }
          });
        }
      }
      // The pan state, capture, cursor and origin are cleared in every pan case. The early return
      // keeps a pan's release away from the layers.
      panning = false;
      if (captured) {
        getView().releaseCapture();
        captured = false;
      }
      getView().getCursorStyle().setValue(rc.style().cursorOpenHand());
      mouseDownX = 0;
      mouseDownY = 0;
      return;
    }

    if (viewport.getActiveTransition() != null) {
      return;
    }

    // iterate the layers.
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      if (layer.onMouseUp(coord, event.isShiftKeyDown(), event.isControlKeyDown(), event.isAltKeyDown())) {
        event.preventDefault();
        event.stopPropagation();
        return;
      }
    }
  }

  /**
   * Offers the key to the layers, topmost first. Only a consumed key has its default action and
   * propagation stopped.
   */
  @Override
  public void onKeyUp(final KeyUpEvent event) {
    logger.finer("onKeyUp "+ event.toDebugString());
    // iterate the layers.
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      if (layer.onKeyUp(event.getNativeKeyCode(),event.isShiftKeyDown(), event.isControlKeyDown(), event.isAltKeyDown())) {
        event.preventDefault();
        event.stopPropagation();
        return;
      }
    }
  }

  /**
   * Same dispatch as onKeyUp, for key presses.
   */
  @Override
  public void onKeyDown(final KeyDownEvent event) {
    logger.finer("onKeyDown "+ event.toDebugString());
    // iterate the layers.
    for (int i=layers.size()-1;i>=0;i--) {
      Layer layer = layers.get(i);
      if (layer.onKeyDown(event.getNativeKeyCode(),event.isShiftKeyDown(), event.isControlKeyDown(), event.isAltKeyDown())) {
        event.preventDefault();
        event.stopPropagation();
        return;
      }
    }
  }

  /**
   * Install the lazily provided layer for the mode, then fire the event if one provided.
   */
  private void installLazyLayer(final SelectionMode mode, final ChangeSelectionEvent event) {
    AsyncProvider<Layer> provider = selectionProviders.get(mode);
    if (provider != null) {
      provider.get(new AsyncCallback<Layer>(){
        @Override
        public void onFailure(final Throwable caught) {
          getEventBus().fireEvent(new ServerErrorEvent(caught));
        }

        @Override
        public void onSuccess(final Layer result) {
          layers.add(result);
          selectionLayers.put(mode, result);
          result.bind(ViewportPresenter.this);
          if (event != null) {
            Scheduler.get().scheduleDeferred(new Command(){
              @Override
              public void execute() {
                getEventBus().fireEvent(event);
              }
            });
          }
        }
      });
    }
  }

  /**
   * Converts an event to map coordinates and records the view pixel. clientX is window-relative
   * and getAbsoluteLeft is document-relative, so the scroll offset is added to align them. For
   * example, clientX 300 with scroll 50 and widget left 320 gives view x 30.
   */
  private CoordPoint toCoord(final DomEvent event) {
    int wx = getView().getGraphics().asWidget().getAbsoluteLeft();
    int sx = Window.getScrollLeft();
    eventViewX = event.getNativeEvent().getClientX() - wx + sx;

    int wy = getView().getGraphics().asWidget().getAbsoluteTop();
    int sy = Window.getScrollTop();
    eventViewY = event.getNativeEvent().getClientY() - wy + sy;

    return getView().getGraphics().toCoord(new CoordPoint(eventViewX, eventViewY));
  }

  /**
   * Holds the value from the most recent toCoord call; onMouseOver, onMouseOut and the key
   * handlers do not update it.
   */
  @Override
  public int getEventViewX() {
    return eventViewX;
  }

  @Override
  public int getEventViewY() {
    return eventViewY;
  }
}
