package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.AsyncCallback;

import net.customware.gwt.dispatch.shared.Result;

/**
 * A convenience class that encapsulates a callback and the associated display so common errors can be handled.
 */
public abstract class DisplayCallback<R extends Result> implements AsyncCallback<R>, HasDisplay {
  private BaseDisplay display;
  /**
   * Stays 0 when the display-only constructor is used; no limit is enforced here.
   */
  private int maxBatchSize = 0;

  public DisplayCallback(BaseDisplay display, int maxBatchSize) {
    this.display = display;
    this.maxBatchSize = maxBatchSize;
  }

  public DisplayCallback(BaseDisplay display) {
    this.display = display;
  }

  /**
   * The display whose progress indicator is started and stopped around the call.
   */
  public BaseDisplay getDisplay() {
    return display;
  }

  public int getMaxBatchSize() {
    return maxBatchSize;
  }
}
