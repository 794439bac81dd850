/*
 * Collection of DTOs that refuses doc-id queries, deletes and saves with
 * UnsupportedOperationException; all other behaviour comes from AbstractCollection. The injected
 * constructor passes a max cache size of 0, and the other constructor lets the caller choose one.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.shared.DTO;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class ReadOnlyCollection<T extends DTO> extends AbstractCollection<T> {

  @Inject
  public ReadOnlyCollection(DispatchAsync dispatcher, EventBus eventBus, Class<T> itemType) {
    super(dispatcher, eventBus, itemType, 0);
  }

  public ReadOnlyCollection(DispatchAsync dispatcher, EventBus eventBus, Class<T> itemType,
      int maxCacheSize) {
    super(dispatcher, eventBus, itemType, maxCacheSize);
  }

  /**
   * Throws synchronously instead of calling results.onFailure, so the QueryHandler is never
   * notified.
   */
  @Override
  public void queryDocIds(int[] ids, BaseDisplay display, QueryHandler<T> results) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(int[] ids, BaseDisplay display) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(T item, BaseDisplay display, QueryHandler<T> results) {
    throw new UnsupportedOperationException();
  }
}
