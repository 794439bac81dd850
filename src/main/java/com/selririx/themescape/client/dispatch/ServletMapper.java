/*
 * Builds the URL for a servlet path, sending requests through a proxy servlet when the
 * proxy_servlet parameter is set.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.core.client.GWT;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.selririx.themescape.client.model.Parameters;

@Singleton
public class ServletMapper {
  private final Parameters params;

  @Inject
  public ServletMapper(Parameters params) {
    this.params = params;
  }

  public StringBuilder mapPath(String path) {
    StringBuilder sb = new StringBuilder();
    String proxy = params.get("proxy_servlet", null);
    if (proxy != null) {
      // A proxy value without an http or https scheme is taken as relative and prefixed with the
      // host page base URL.
      if (!proxy.startsWith("http://") && !proxy.startsWith("https://")) {
        sb.append(GWT.getHostPageBaseURL());
      }
      sb.append(proxy);
      // With a proxy the path itself is dropped and only its query string, from '?' on, is kept;
      // for example proxy 'relay' and path 'dispatch?id=3' give host page base + 'relay?id=3'.
      if (path.indexOf('?') != -1) {
        sb.append(path.substring(path.indexOf('?')));
      }
    } else {
      sb.append(GWT.getModuleBaseURL())
           .append(path);
    }

    return sb;
  }
}
