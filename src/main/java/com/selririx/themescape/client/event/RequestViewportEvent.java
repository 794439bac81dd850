/*
 * Carries a requested viewport box through a GWT event bus to each registered
 * RequestViewportHandler, along with a flag telling handlers whether the request came from history
 * navigation.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.CoordBox;

/**
 * Requests a new viewport to be loaded, changing the displayed zoom level and center point.
 *
 */
public class RequestViewportEvent extends GwtEvent<RequestViewportHandler> {
  public static Type<RequestViewportHandler> TYPE = new Type<RequestViewportHandler>();

  private final CoordBox viewportWindow;

  /**
   * Defaults to false; only the two-argument constructor can set it true.
   */
  private boolean historyOriginated = false;
  
  public RequestViewportEvent(CoordBox viewportWindow) {
    // Delegating with false marks requests made through this constructor as not coming from
    // history.
    this(viewportWindow, false);
  }

  public RequestViewportEvent(CoordBox viewportWindow, boolean historyOriginated) {
    this.viewportWindow = viewportWindow;
    this.historyOriginated = historyOriginated;
  }
  
  @Override
  public Type<RequestViewportHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(RequestViewportHandler handler) {
    handler.onRequestViewport(this);
  }

  public CoordBox getViewportWindow() {
    return viewportWindow;
  }

  public boolean isHistoryOriginated() {
    return historyOriginated;
  }

}
