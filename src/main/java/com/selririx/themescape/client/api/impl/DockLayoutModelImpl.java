package com.selririx.themescape.client.api.impl;

import com.google.gwt.event.logical.shared.HasResizeHandlers;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.DockLayoutPanel.Direction;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.selririx.themescape.client.api.AttachCallback;
import com.selririx.themescape.client.api.Dock;
import com.selririx.themescape.client.api.DockLayoutModel;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.event.LayoutEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Controls DockLayoutPanel instances applying {@link Dock} configurations.
 * 
 */
@Export("DockLayoutModel")
@ExportPackage("")
public class DockLayoutModelImpl implements DockLayoutModel {

  /**
   * Docks are created lazily by the direction getters, so only directions that were asked for have
   * an entry; children in other directions are left alone by sync.
   */
  private Map<Direction, DockImpl> docks = new HashMap<Direction, DockImpl>();
  private final EventBus eventBus;
  private int animationDuration;
  private DockLayoutPanel panel;
  private AttachCallback attachCallback;
  private boolean pullingSize;
  private HandlerRegistration stateHandlerRegistration;


  @Inject
  @NoExport
  public DockLayoutModelImpl(final EventBus eventBus) {
    super();
    this.eventBus = eventBus;
  }


  /**
   * Applies any dock configuration made before attaching, then wires resize notification, and only
   * then calls the attach callback, so the callback sees sizes that are already synced.
   */
  @Override
  @NoExport
  public void attach(final DockLayoutPanel panel) {
    this.panel = panel;
    updateLayout();
    // If the panel cannot report resizes, no LayoutEvent is fired when it resizes; only
    // updateLayout reports changes then.
    if (panel instanceof HasResizeHandlers) {
      ((HasResizeHandlers) panel).addResizeHandler(new ResizeHandler() {

        public void onResize(ResizeEvent event) {
          // layout changed, resize having effect; update
          eventBus.fireEvent(new LayoutEvent(DockLayoutModelImpl.this));
        }
      });
    }
    // Only the most recently set callback runs, and only if it was set before attach; setting it
    // later never triggers it for this panel.
    if (attachCallback != null) {
      attachCallback.onAttach();
    }
  }


  /*
   * Copies the size configuration from the Dock entity instance to the widget element. Returns TRUE if the widget size
   * was changed, FALSE if the size was copied from the widget to the Dock, NULL otherwise
   */
  private Boolean sync(final Widget child) {
    // Result has three states: true when the dock's size was pushed to the widget, false when the
    // widget's size was pulled into the dock, null when there is no dock or nothing changed.
    Boolean sync = null;
    Direction dir = panel.getWidgetDirection(child);
    DockImpl dock = docks.get(dir);

    if (dock != null) {
      if (dock.getNullableSize() != null) {
        // copy entity to widget
        if (panel.getWidgetSize(child) != dock.getSize()) {
          // The widget is only touched when its size differs, so an unchanged dock does not count
          // as pushed and forces no relayout.
          panel.setWidgetSize(child, dock.getSize());
          sync = true;
        }
      } else {
        // copy widget size to entity 
        pullingSize = true;
        try {
          dock.setSize(panel.getWidgetSize(child));
        } finally {
          pullingSize = false;
        }
        // A dock without its own size adopts the panel's current size; the panel already matches,
        // so no relayout is needed.
        sync = false;
      }
      // wrap deferred DOM element
      if (child instanceof HasWidgets && dock.getElement() != null) {
        // The pending element is added inside the child panel, which must accept widgets.
        HasWidgets parent = (HasWidgets) child;
        parent.add(HTML.wrap(dock.getElement()));
      }
      // The pending element is consumed by the first sync in every case, so it is never wrapped
      // twice; if the child cannot hold widgets it is dropped.
      dock.setElement(null);
    }
    
    return sync;
  }


  /**
   * Invoke to update size and position of each child from the state of docks in order of dominance. If parent widget
   * size has changed, updating these will have no effect. Immediately unless animation was specified.
   */
  @NoExport
  public void updateLayout() {
    if (panel == null || pullingSize) {
      return;
    }
    // Only the first child met in each direction is synced. With two NORTH children, only the
    // first in the panel's iteration order gets the dock's size.
    Set<Direction> dirSynced = new HashSet<Direction>();
    boolean pushed = false;
    boolean pulled = false;
    
    for (Widget child : panel) {
      Direction dir = panel.getWidgetDirection(child);

      if (dirSynced.contains(dir)) {
        // suppress synchronizing all children; only one of each kind
        // synchronization applies to all widgets of same direction
        continue;
      }
      dirSynced.add(dir);

      Boolean status = sync(child);
      if(status != null) { 
        if(status) { pushed = true; }
        else { pulled = true; }
      }   
    }
    // Layout is redone only when a size was pushed; a duration of 0 applies it at once, otherwise
    // the change is animated over that many milliseconds.
    if (pushed) {
      if (animationDuration == 0) {
        panel.forceLayout();
      } else {
        panel.animate(animationDuration);
      }
    }
    // Listeners are told about pulled sizes too, because the dock's reported size changed even
    // though the panel did not.
    if (pushed || pulled) {
      eventBus.fireEvent(new LayoutEvent(this));
    }
  }


  @Override
  public int getAnimationDuration() {
    return animationDuration;
  }


  @Override
  public void setAnimationDuration(int animationDuration) {
    this.animationDuration = animationDuration;
  }


  /**
   * The getter creates and registers the dock on first use; later calls return the same instance,
   * so configuration made through it persists.
   */
  @Override
  public Dock getNorth() {
    DockImpl dock = docks.get(Direction.NORTH);
    if (dock == null) {
      dock = new DockImpl(this, Direction.NORTH);
      docks.put(Direction.NORTH, dock);
    }    
    return dock;
  }


  @Override
  public Dock getSouth() {
    DockImpl dock = docks.get(Direction.SOUTH);
    if (dock == null) {
      dock = new DockImpl(this, Direction.SOUTH);
      docks.put(Direction.SOUTH, dock);
    }
    return dock;
  }


  @Override
  public Dock getWest() {
    DockImpl dock = docks.get(Direction.WEST);
    if (dock == null) {
      dock = new DockImpl(this, Direction.WEST);
      docks.put(Direction.WEST, dock);
    }
    return dock;
  }


  @Override
  public Dock getEast() {
    DockImpl dock = docks.get(Direction.EAST);
    if (dock == null) {
      dock = new DockImpl(this, Direction.EAST);
      docks.put(Direction.EAST, dock);
    }
    return dock;
  }


  @Override
  public void setStateHandler(final StateCallback callback) {
    // Each call replaces the handler set by the previous call. The event bus is shared, so events
    // from other layouts are filtered out by identity.
    if (stateHandlerRegistration != null) {
      stateHandlerRegistration.removeHandler();
    }
    stateHandlerRegistration = eventBus.addHandler(LayoutEvent.TYPE, new LayoutEvent.Handler() {
      @Override
      public void onLayoutChanged(LayoutEvent event) {
        if (event.getLayout() == DockLayoutModelImpl.this) {
          callback.onStateChanged();
        }
      }
    });
  }


  @Override
  public void setAttachHandler(AttachCallback callback) {
    this.attachCallback = callback;
  }
}
