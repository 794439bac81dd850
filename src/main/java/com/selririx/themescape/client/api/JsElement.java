package com.selririx.themescape.client.api;

import com.google.gwt.dom.client.Element;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;

@ExportPackage("")

/**
 * JsInterface representing a DOM {@link com.google.gwt.dom.client.Element}.
 * Required to wrap DOM elements which are used in the JS api.
 * 
 *
 */
@Export("Element")
public class JsElement extends Element {

	/**
	 * GWT overlay types need a protected empty constructor, so this type is never built with new.
	 */
	protected JsElement() { 
		
	}
}
