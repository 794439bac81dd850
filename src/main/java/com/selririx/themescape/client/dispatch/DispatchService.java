/*
 * Remote contract that sends one Action to the server and returns its Result, or throws.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.RemoteService;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

public interface DispatchService extends RemoteService {

  public Result execute(final Action<?> action) throws Exception;
  
}
