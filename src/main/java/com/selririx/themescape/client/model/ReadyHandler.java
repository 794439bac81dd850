package com.selririx.themescape.client.model;

/**
 * Handle an item when it becomes ready for use.
 * 
 */
public interface ReadyHandler {

  public void onReady();

}
