/*
 * Base for generated script-tag RPC proxies; it hands its constructor arguments to the parent
 * unchanged and overrides only how request invokers are made, so each request gets a fixed
 * timeout.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.user.client.rpc.impl.Serializer;
import com.seventhdawn.gwt.rpc.scripttag.client.ScriptTagRequestInvoker;
import com.seventhdawn.gwt.rpc.scripttag.client.ScriptTagServiceProxy;

public class JsonpServiceProxy extends ScriptTagServiceProxy {
  /**
   * In milliseconds: 10 * 1000 gives ten seconds per request.
   */
  public static final int TIMEOUT = 10 * 1000;

  /** The Constructor */
  protected JsonpServiceProxy( final String moduleBaseURL,
                               final String remoteServiceRelativePath,
                               final String serializationPolicyName,
                               final Serializer serializer ) {
    super( moduleBaseURL, remoteServiceRelativePath, serializationPolicyName, serializer );
  }

  /**
   * Creates a script tag request invoker that uses TIMEOUT as its request timeout
   */
  protected ScriptTagRequestInvoker createRequestInvoker(final String serviceURL, final int requestId ) {
    // A new anonymous invoker per request carries the timeout override along with that request's
    // own id.
    return new ScriptTagRequestInvoker(serviceURL, requestId) {
      protected int getTimeoutMillis() {
        return TIMEOUT;
      }
    };
  }
}
