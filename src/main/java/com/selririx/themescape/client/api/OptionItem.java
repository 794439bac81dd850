/*
 * One selectable option for JavaScript, pairing a value string with a name string, as used for
 * modes and sort orders.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface OptionItem extends Exportable {

	String getValue();
	
	String getName();	
}
