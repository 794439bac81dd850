/*
 * Announces a new set of top ten items over a GWT event bus, dispatching to onTopTenPageChanged on
 * each registered handler.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.ContentItemDTO;

/**
 * Signals that the items shown on the top ten page have changed.
 * 
 */
public class TopTenPageChangedEvent extends GwtEvent<TopTenPageChangedHandler> {
  public static Type<TopTenPageChangedHandler> TYPE = new Type<TopTenPageChangedHandler>();

  /**
   * Kept and returned as the same array reference, so a handler that modifies it changes what
   * later handlers see.
   */
  private final ContentItemDTO[] items;

  public TopTenPageChangedEvent(ContentItemDTO[] items) {
    this.items = items;
  }

  @Override
  public Type<TopTenPageChangedHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(TopTenPageChangedHandler handler) {
    handler.onTopTenPageChanged(this);
  }

  public ContentItemDTO[] getItems() {
    return items;
  }

}
