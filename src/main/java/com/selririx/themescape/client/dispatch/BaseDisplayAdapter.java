/*
 * Gives a BaseDisplay with no visible output: slot methods and processing hooks do nothing, for
 * callers that need a display object but show none.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

/**
 * Default display implementation for use with the mapping mvp framework.
 */
public class BaseDisplayAdapter implements BaseDisplay {
  public void addToSlot(Object slot, IsWidget content) {
  }

  public void removeFromSlot(Object slot, IsWidget content) {
  }

  public void setInSlot(Object slot, IsWidget content) {
  }

  /**
   * No widget backs this display, so this yields null.
   */
  @Override
  public Widget asWidget() {
    return null;
  }

  @Override
  public void startProcessing() {
  }

  @Override
  public void stopProcessing() {
  }
}
