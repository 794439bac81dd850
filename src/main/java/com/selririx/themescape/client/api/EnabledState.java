/*
 * Exposes one boolean enabled flag to JavaScript through a getter and a matching setter.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface EnabledState extends Exportable {

	boolean isEnabled();
	
	void setEnabled(boolean visible);
}
