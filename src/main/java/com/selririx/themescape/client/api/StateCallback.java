/*
 * A no-argument callback that JavaScript may pass as a plain function; the API uses it for state,
 * click and mouse-mode handlers.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportClosure;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
@ExportClosure
public interface StateCallback extends Exportable {

	void onStateChanged();
}
