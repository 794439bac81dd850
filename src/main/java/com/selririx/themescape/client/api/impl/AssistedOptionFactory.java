/*
 * Assisted-inject factory making an OptionItemImpl from an enum value and a base indicator.
 */
package com.selririx.themescape.client.api.impl;

public interface AssistedOptionFactory<E extends Enum<?>> {
  OptionItemImpl<E> createInstance(Enum value, String baseIndicator);
}
