package com.selririx.themescape.client.api.impl;

/**
 * Builder to instantiate instances of OptionItemImpl.
 */

public interface OptionFactory<E extends Enum<?>> {

  /**
   * The second argument becomes the item's null value, used when the enum is null.
   */
  OptionItemImpl<E> createInstance(Enum enumInstance, String value);
}
