package com.selririx.themescape.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.gwtplatform.mvp.client.DelayedBindRegistry;
import com.selririx.themescape.client.api.ThemeScape;
import com.selririx.themescape.client.api.impl.ThemeScapeImpl;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.gin.BaseGinjector;
import com.selririx.themescape.client.gin.MainGinjector;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.shared.rpc.OpenMap;
import com.selririx.themescape.shared.rpc.OpenMapResult;

import java.util.logging.Logger;

import org.timepedia.exporter.client.ExporterUtil;

/**
 * Themescape entry point.
 *
 */
public class ThemescapeEntryPoint implements EntryPoint {
	
	private static Logger logger = Logger.getLogger(ThemescapeEntryPoint.class.getName());
	
	/**
	 * The entry point method, called automatically by loading a module
	 * that declares an implementing class as an entry-point
	 */
	public void onModuleLoad() {	
		
		// Runs first so the firstElementChild getter already exists before any injector or UI code
		// touches the DOM.
		firefox36compatibility();
		
		final MainGinjector ginjector = GWT.create(MainGinjector.class);
		// Delayed-bind presenters are bound to this injector here; this must come before the place
		// manager or API are used.
		DelayedBindRegistry.bind(ginjector);
		// Injects the style sheet before any view is built.
		ginjector.getResources().style().ensureInjected();

		// Widget mode holds when the host page defines onloadCallback.onLoad; otherwise the app
		// runs standalone and reads the map id from the URL.
		if (isWidgetMode()) {
			ginjector.getAPI().get(new AsyncCallback<ThemeScape>() {
	
				@Override
				public void onFailure(Throwable caught) {
					ginjector.getEventBus().fireEvent(new ServerErrorEvent(caught));			
				}
	
				@Override
				public void onSuccess(ThemeScape result) {
						
					GWT.create(ThemeScapeImpl.class);
					ThemeScapeImpl ui = (ThemeScapeImpl) result;
					// The page receives this JavaScript wrapper, not the Java object.
					JavaScriptObject wrapped = ExporterUtil.wrap(ui);
					// The base skin is set before the page's onLoad callback runs.
					ui.setBaseSkin("gwt/clean/clean.css");
																																																		
					onLoadImpl(wrapped);
				}				
			});
		} else {		
		
			// Without a mapid parameter, no place is revealed and no map is opened.
			String mapid = UrlParams.getStringParam("mapid", null);
			if (mapid != null) {
				// The place from the URL is revealed before the map request is sent.
				ginjector.getPlaceManager().revealCurrentPlace();		
				
				openMap(ginjector, mapid);		
			}
		}
	}		
	
	private void openMap(final BaseGinjector ginjector, String mapid) {
		logger.info("Opening map " + mapid);
		// Initial contours are requested unless the URL sets ric to false.
		boolean requestInitialContours = UrlParams.getBoolParam("ric", true);		
		// Both failures and results go out on the event bus, so listeners must not depend on this
		// call returning anything.
		ginjector.getDispatcher().execute(new OpenMap(mapid, requestInitialContours), new DisplayCallback<OpenMapResult>(ginjector.getMainDisplay()) {
			@Override
			public void onFailure(Throwable caught) {
				ginjector.getEventBus().fireEvent(new ServerErrorEvent(caught));			
			}
			@Override
			public void onSuccess(OpenMapResult result) {
				logger.info("Got open map response,  extents: " + result.getExtents() + " contour hierarchy: " + result.getContourParentIds().size());
				ginjector.getEventBus().fireEvent(new MapOpenedEvent(result));							
			}
		});			
		
	}	
	
	/**
	 * Checks the callback again, so calling this without an onLoad function does nothing.
	 */
	private native void onLoadImpl(JavaScriptObject wrapped) /*-{
	
		if (typeof($wnd.onloadCallback) === 'object' && typeof($wnd.onloadCallback[ 'onLoad' ]) === 'function') {
	    	$wnd.onloadCallback.onLoad(wrapped);
		}
	}-*/;		
	
	/**
	 * True only when onloadCallback is an object whose onLoad is a function.
	 */
	private native boolean isWidgetMode() /*-{	
		return typeof($wnd.onloadCallback) === 'object' && 
			typeof($wnd.onloadCallback.onLoad) === 'function' ? true : false;    
	}-*/;	
	

	// Adds a firstElementChild getter to Element.prototype where the browser lacks it.
	private static native void firefox36compatibility() /*-{
		
		var ff = /firefox.([3-9])/i.test(navigator.userAgent) ? ((new Number($1)) >= 6) ? true : 
			((new Number($1)) == 3) ? ((new Number((/firefox.(\d+\.\d+)/i.exec(navigator.userAgent))[1])) >= 3.6) : true : true;
		
		if(ff){
			if (! ('firstElementChild' in document.documentElement)) {
			  var property = {
			    'enumerable': true,
			    'get': function () {
			      for (var el = this.firstChild; el; el = el.nextSibling)
			        if (el.nodeType == 1) return el;
			    }
			  };
			  try {
			    try { Object.defineProperty(Element.prototype, 'firstElementChild', property); }
			    catch (e) { 
			      property.enumerable = false;
			      Object.defineProperty(Element.prototype, 'firstElementChild', property);
			    }
			  } catch (e) { }
			}
		}		
	}-*/;
	
	
	
}
