/*
 * Collects the ten priority-annotated layer bindings into one shared list in priority order,
 * leaving out any that are NullLayer, and hands that list to anything injecting List of Layer.
 */
package com.selririx.themescape.client.gin;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.selririx.themescape.client.gin.annotations.Priority;
import com.selririx.themescape.client.mvp.viewport.layer.Layer;
import com.selririx.themescape.client.mvp.viewport.layer.NullLayer;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class LayerListProvider implements Provider<List<Layer>> {
  /**
   * Matches the ten Priority slots, 0 to 9, taken by the constructor.
   */
  public static final int NUM_LAYERS = 10;

  List<Layer> layers = new ArrayList<Layer>();

  @Inject
  public LayerListProvider(@Priority(0) Layer layer0, @Priority(1) Layer layer1,
      @Priority(2) Layer layer2, @Priority(3) Layer layer3, @Priority(4) Layer layer4,
      @Priority(5) Layer layer5, @Priority(6) Layer layer6, @Priority(7) Layer layer7,
      @Priority(8) Layer layer8, @Priority(9) Layer layer9) {
    add(layer0);
    add(layer1);
    add(layer2);
    add(layer3);
    add(layer4);
    add(layer5);
    add(layer6);
    add(layer7);
    add(layer8);
    add(layer9);
  }

  private void add(Layer layer) {
    // Add the layer unless its a NullLayer
    if (!(layer instanceof NullLayer)) {
      layers.add(layer);
    }
  }

  /**
   * Returns the same mutable list every time; e.g. if priorities 2 and 5 are NullLayer, it holds
   * eight layers.
   */
  @Override
  public List<Layer> get() {
    return layers;
  }

}
