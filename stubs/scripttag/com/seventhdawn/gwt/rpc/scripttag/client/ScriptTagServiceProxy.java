/*
 * Stand-in for the script-tag RPC library's proxy base (no registry serves it): a GWT RPC proxy
 * that hands each request to a ScriptTagRequestInvoker made per request.
 */
package com.seventhdawn.gwt.rpc.scripttag.client;

import com.google.gwt.user.client.rpc.impl.RemoteServiceProxy;
import com.google.gwt.user.client.rpc.impl.Serializer;

public abstract class ScriptTagServiceProxy extends RemoteServiceProxy {

  protected ScriptTagServiceProxy(String moduleBaseURL, String remoteServiceRelativePath,
      String serializationPolicyName, Serializer serializer) {
    super(moduleBaseURL, remoteServiceRelativePath, serializationPolicyName, serializer);
  }

  protected ScriptTagRequestInvoker createRequestInvoker(String serviceURL, int requestId) {
    return new ScriptTagRequestInvoker(serviceURL, requestId);
  }
}
