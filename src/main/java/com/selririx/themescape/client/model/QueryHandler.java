/*
 * Receives a query's results or its failure, and reports whether the query was cancelled.
 */
package com.selririx.themescape.client.model;

import java.util.List;

public interface QueryHandler<T> {

  public void onResult(List<T> results);

  public boolean isCancelled();

  public void onFailure(Throwable reason);

}
