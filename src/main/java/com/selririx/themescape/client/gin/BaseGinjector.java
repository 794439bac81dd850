/*
 * Declares the objects the GIN-generated injector hands out to client code: place manager,
 * displays, event bus, dispatcher, resources, parameters and factories, with GIN building each
 * from the bindings of whichever modules the extending ginjector lists.
 */
package com.selririx.themescape.client.gin;

import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.inject.client.Ginjector;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.selririx.themescape.client.api.ThemeScape;
import com.selririx.themescape.client.api.impl.OptionFactory;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.main.MainPresenter;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.shared.QueryOptions;

import net.customware.gwt.dispatch.client.DispatchAsync;

public interface BaseGinjector extends Ginjector {
  PlaceManager getPlaceManager();
  
  /**
   * The Provider defers creating MainPresenter until get is called.
   */
  Provider<MainPresenter> getMainPresenter();
  
  /**
   * Selects the PresenterWidget bound under the name viewport.
   */
  @Named("viewport")
  PresenterWidget getViewportPresenter();
  
  MainDisplay getMainDisplay();
  
  ViewportDisplay getViewportDisplay();
  
  EventBus getEventBus();
  
  DispatchAsync getDispatcher();

  Resources getResources();

  /**
   * The API object arrives through a callback once its code has loaded.
   */
  AsyncProvider<ThemeScape> getAPI();
  
  OptionFactory<QueryOptions.SortOrder> getEnumFactoryForSortOrder();
  
  Parameters getParams();
}
