/*
 * A view that can be told when background processing starts and stops.
 */
package com.selririx.themescape.client.dispatch;

import com.gwtplatform.mvp.client.View;

public interface BaseDisplay extends View {
  public void startProcessing();
  public void stopProcessing();
}
