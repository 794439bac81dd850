package com.selririx.themescape.client.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * All common GWT client bundle resources.
 * 
 * 
 */
public interface Resources3 extends ClientBundle {

	/**
	 * A separate bundle; selectionImage and selectionImageDisabled form an enabled/disabled pair.
	 */
	@Source("db_clump.png")
	ImageResource clumpImage();

	@Source("db_selection.png")
	ImageResource selectionImage();

	@Source("SelectionModeSelection-Disabled.png")
	ImageResource selectionImageDisabled();
}
