/*
 * Exposes one content item to JavaScript through getters only: string title and id, plus integer
 * date, x and y.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface ContentItem extends Exportable {
	
	String getTitle();
	
	String getId();
	
	int getDate();
	
	int getX();
	
	int getY();
}
