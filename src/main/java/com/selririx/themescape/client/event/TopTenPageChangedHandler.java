package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by views that redraw the top ten list.
 */
public interface TopTenPageChangedHandler extends EventHandler {

  /**
   * Fired when the items on the top ten page change.
   */
  void onTopTenPageChanged(TopTenPageChangedEvent event);

}
