/*
 * The same dispatch contract at the 'dispatch' path, but its generated client proxy extends
 * JsonpServiceProxy, so calls go out as script tag requests.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.seventhdawn.gwt.rcx.client.annotation.ClientProxySuperclass;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

@RemoteServiceRelativePath("dispatch")
@ClientProxySuperclass (JsonpServiceProxy.class)
public interface JsonpDispatchService extends DispatchService {
   @Override
   Result execute(final Action<?> action) throws Exception;
}
