/*
 * Callback form of the default dispatch service; the Result or exception arrives through the
 * AsyncCallback.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.AsyncCallback;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

public interface DefaultDispatchServiceAsync {
  
	void execute(final Action<?> action, final AsyncCallback<Result> async);
  
}
