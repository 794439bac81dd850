/*
 * Maps five selection modes to asynchronous layer providers in one singleton map, so code can
 * fetch the layer for the current SelectionMode and load it only when needed.
 */
package com.selririx.themescape.client.gin;

import static com.selririx.themescape.client.selection.SelectionMode.CIRCLE;
import static com.selririx.themescape.client.selection.SelectionMode.CLUMP;
import static com.selririx.themescape.client.selection.SelectionMode.DOCUMENT;
import static com.selririx.themescape.client.selection.SelectionMode.LINKS;
import static com.selririx.themescape.client.selection.SelectionMode.MANUAL;

import com.google.gwt.inject.client.AsyncProvider;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.selririx.themescape.client.gin.annotations.Selection;
import com.selririx.themescape.client.mvp.viewport.layer.Layer;
import com.selririx.themescape.client.mvp.viewport.layer.NullLayer;
import com.selririx.themescape.client.selection.SelectionMode;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class SelectionLayerProvider implements Provider<Map<SelectionMode, AsyncProvider<Layer>>> {

  /**
   * Holds at most one entry per mode, because HashMap.put replaces an earlier provider stored for
   * the same mode.
   */
  private HashMap<SelectionMode, AsyncProvider<Layer>> layers = 
      new HashMap<SelectionMode, AsyncProvider<Layer>>();

  @Inject
  public SelectionLayerProvider(@Selection(CIRCLE) AsyncProvider<Layer> circle,
      @Selection(LINKS) AsyncProvider<Layer> links, @Selection(CLUMP) AsyncProvider<Layer> clump,
      @Selection(MANUAL) AsyncProvider<Layer> manual,
      @Selection(DOCUMENT) AsyncProvider<Layer> circleCenter) {
    // Insertion order does not matter for a HashMap, since each mode is its own key.
    add(CIRCLE, circle);
    add(LINKS, links);
    add(CLUMP, clump);
    add(MANUAL, manual);
    // The DOCUMENT mode takes the provider passed as circleCenter.
    add(DOCUMENT, circleCenter);
  }

  private void add(SelectionMode mode, AsyncProvider<Layer> layer) {
    // Add the layer unless its a NullLayer
    if (!(layer instanceof NullLayer)) {
      layers.put(mode, layer);
    }
  }

  /**
   * Returns the same mutable map on each call; a mode with no entry yields null from get.
   */
  @Override
  public Map<SelectionMode, AsyncProvider<Layer>> get() {
    return layers;
  }

}
