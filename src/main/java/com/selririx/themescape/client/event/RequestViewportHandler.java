package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by anything that loads or moves the viewport in response to a request.
 */
public interface RequestViewportHandler extends EventHandler {
  
  /**
   * Fired when a viewport request event is made.
   */
  void onRequestViewport(RequestViewportEvent rve);

}
