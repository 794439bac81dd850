/*
 * A callback that JavaScript implements for asynchronous calls: onSuccess carries no data, while
 * onFailure receives the RPC error text as a string.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportClosure;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
@ExportClosure
public interface CompletionCallback extends Exportable {
					
	void onFailure(String rpcErrorMessage);
	
	void onSuccess();
}
