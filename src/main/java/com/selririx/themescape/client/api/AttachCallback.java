/*
 * A one-method callback that JavaScript can supply as a plain function, thanks to its closure
 * export, and that is invoked through onAttach.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportClosure;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
@ExportClosure
public interface AttachCallback extends Exportable {

	void onAttach();
}
