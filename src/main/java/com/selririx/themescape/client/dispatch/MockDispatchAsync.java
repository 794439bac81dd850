/*
 * Answers dispatch requests locally without a server: only OpenMap is handled, with a fixed result
 * built for the requested map id, and any other action fails through the callback with
 * IllegalArgumentException. Both outcomes reach the callback before execute returns.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DisclosureConstants;
import com.selririx.themescape.shared.rpc.OpenMap;
import com.selririx.themescape.shared.rpc.OpenMapResult;

import java.util.TreeMap;

import net.customware.gwt.dispatch.client.DispatchAsync;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

@Singleton
public class MockDispatchAsync implements DispatchAsync {
  @Inject
  public MockDispatchAsync() {
  }

  @Override
  public <A extends Action<R>, R extends Result> void execute(final A action, final AsyncCallback<R> callback) {
    if (action instanceof OpenMap) {
      final OpenMap mapAction = (OpenMap) action;
      final OpenMapResult result = new OpenMapResult(mapAction.getMapId());
      // An empty map rather than null.
      result.setContourParentIds(new TreeMap<>());
      final DisclosureConstants disclosureConstants = new DisclosureConstants();
      disclosureConstants.setMaxDisclosure(65535);
      disclosureConstants.setMaxDocuments(1000000);
      disclosureConstants.setVisibleDocsThreshold(500);
      result.setDisclosureConstants(disclosureConstants);
      // Extents run from 0 to 65535 on both axes, the same bound as the max disclosure set above.
      result.setExtents(new CoordBox(0.0, 0.0, 65535.0, 65535.0));
      // Unchecked cast; it holds because the caller's R is bound to the result type that OpenMap
      // declares.
      callback.onSuccess((R) result);
    } else {
      callback.onFailure(new IllegalArgumentException("Unsupported action for Mock Dispatcher: " + action));
    }
  }
}
