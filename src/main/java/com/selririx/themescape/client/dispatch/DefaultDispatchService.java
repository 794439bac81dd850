/*
 * Binds the shared dispatch contract to the servlet at the module-relative path 'dispatch' through
 * standard GWT RPC.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

@RemoteServiceRelativePath("dispatch")
public interface DefaultDispatchService extends DispatchService {
	 @Override
   Result execute(final Action<?> action) throws Exception;
}
