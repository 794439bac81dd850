/*
 * Builds the injector from the DispatchAsyncModule and MainModule bindings, exposing everything
 * BaseGinjector declares.
 */
package com.selririx.themescape.client.gin;

import com.google.gwt.inject.client.GinModules;
import com.gwtplatform.dispatch.client.gin.DispatchAsyncModule;

@GinModules({DispatchAsyncModule.class, MainModule.class})
public interface MainGinjector extends BaseGinjector {

}
