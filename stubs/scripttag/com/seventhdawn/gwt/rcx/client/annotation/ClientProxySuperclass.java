/*
 * Stand-in for the script-tag RPC library's annotation (no registry serves it). It names the
 * superclass of a generated RPC proxy; GWT's own RPC generator, used here, does not read it, so
 * the service it marks talks plain XHR RPC. Nothing in the client enables that service.
 */
package com.seventhdawn.gwt.rcx.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClientProxySuperclass {
  Class<?> value();
}
