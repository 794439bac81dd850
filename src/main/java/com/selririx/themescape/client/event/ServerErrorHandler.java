/*
 * Receives each ServerErrorEvent dispatched for its TYPE on the bus.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ServerErrorHandler extends EventHandler {
  
  void onServerError(ServerErrorEvent event);

}
