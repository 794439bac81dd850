/*
 * Stand-in for the script-tag RPC library's request invoker (no registry serves it): one request
 * to a service URL, with its id and a timeout that subclasses may change.
 */
package com.seventhdawn.gwt.rpc.scripttag.client;

public class ScriptTagRequestInvoker {

  protected final String serviceURL;
  protected final int requestId;

  public ScriptTagRequestInvoker(String serviceURL, int requestId) {
    this.serviceURL = serviceURL;
    this.requestId = requestId;
  }

  protected int getTimeoutMillis() {
    return 30 * 1000;
  }
}
