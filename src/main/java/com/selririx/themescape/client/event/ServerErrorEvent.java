/*
 * Wraps a throwable from a failed server call in a GWT event, so each ServerErrorHandler on the
 * bus receives it through onServerError.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;

public class ServerErrorEvent extends GwtEvent<ServerErrorHandler> {
  public static Type<ServerErrorHandler> TYPE = new Type<ServerErrorHandler>();
  
  /**
   * Stored as passed, with no null check.
   */
  private final Throwable caught;
  
  public ServerErrorEvent(Throwable caught) {
    this.caught = caught;
  }

  @Override
  public Type<ServerErrorHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(ServerErrorHandler handler) {
    handler.onServerError(this);
  }

  public Throwable getCaught() {
    return caught;
  }

}
