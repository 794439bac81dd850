/*
 * Memoizes an injected AssistedOptionFactory so that repeated requests for one enum value return
 * the same OptionItemImpl instance.
 */
package com.selririx.themescape.client.api.impl;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class CachedOptionFactory<E extends Enum<?>> implements OptionFactory<E> {
  private final AssistedOptionFactory<E> factory;
  /**
   * Keyed by the enum value alone; HashMap accepts a null key, so the null option is cached too.
   */
  private final Map<Enum<?>, OptionItemImpl> cache = new HashMap<Enum<?>, OptionItemImpl>();

  @Inject
  public CachedOptionFactory(AssistedOptionFactory<E> factory) {
    this.factory = factory;
  }

  public OptionItemImpl<E> createInstance(Enum value, String baseIndicator) {
    OptionItemImpl item = cache.get(value);
    if (item != null) {
      return item;
    }
    // Built once per value; later calls return this item whatever baseIndicator they pass.
    item = factory.createInstance(value, baseIndicator);
    cache.put(value, item);
    return item;
  }
}
