package com.selririx.themescape.client.dispatch;

/**
 * A dispatcher or decorator may associate display that needs to start/stop callback progress indicators
 */
public interface HasDisplay {
  /**
   * The display whose startProcessing and stopProcessing bracket callback progress.
   */
  BaseDisplay getDisplay();
}
