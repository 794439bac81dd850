/*
 * Callback invoked when a ViewportChangedEvent is dispatched to it.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ViewportChangedHandler extends EventHandler {
  
  void onViewportChanged(ViewportChangedEvent event);

}
