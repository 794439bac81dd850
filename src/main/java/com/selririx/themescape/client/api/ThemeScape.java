package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

/**
 * JSInterface of the ThemeScape UI. Our API object, returned in the 
 * onLoad callback.
 */
@Export
@ExportPackage("")
public interface ThemeScape extends Exportable {

	/**
	 * Set a configuration parameter for the map.
	 * 
	 * @param key The parameter name.
	 * @param value The value for the parameter.
	 */
	void setParameter(String key, String value);
	
	/**
	 * Called to configure the remote server module base URL that this version
	 * of the application should connect to. 
	 * 
	 * @param url The remote module base url.
	 */
	void setRemoteModuleBaseUrl(String url);
	
	/**
	 * Attaches the UI to the page. The entry point never calls this, so the page script must call
	 * it after onLoad. One overload takes an id and the other takes no arguments.
	 */
	void attach(String id);
	
	void attach();
	
	void onResize();
	
	/**
	 * In widget mode, the entry point sets "gwt/clean/clean.css" here before it passes this API to
	 * the page's onLoad callback.
	 */
	void setBaseSkin(String baseSkinCssUrl);
	
	/**
	 * Open a specific map by ID.
	 * 
	 * @param id Map ID of the map to be opened.
	 * @param onOpened Callback that will be invoked when the map
	 * has been opened.
	 */
	void openMap(String id, CompletionCallback onOpened);
	
	/**
	 * Go back one step in the browsing history of the layout.
	 */
	void goBack();
	
	/**
	 * Go forward one step in the browsing history of the layout.
	 */	
	void goForward();
	
	/**
	 * Reference to the application specific undo manager.
	 * 
	 * @return The undo manager.
	 */
	UndoManager getUndoManager();
	
	/**
	 * Reference to the application specific viewport ui. Use this
	 * method to obtain the viewport object.  
	 * 
	 * @return Viewport
	 */
	Viewport getViewport();
	
	/**
	 * Allows for changes to the layout of the UI.
	 * 
	 * @return LayoutManager
	 */
	LayoutManager getLayoutManager();
	
	/**
	 * Reference to the current selection of content items.
	 * 
	 * @return ContentItemSelection
	 */
	ContentItemSelection getSelection();
	
	/**
	 * Returns a paged view of the selection; compare it with getSelection, which returns the whole
	 * selection.
	 */
	SelectionPage getSelectionPage();

	
	/**
	 * Set the status message on the widget.
	 * 
	 * @param msg The status message.
	 */
	void setStatusMessage(String msg);
}
