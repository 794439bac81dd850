/*
 * Lets JavaScript read content items in batches, with fetchNext taking a maximum count and
 * reporting through a CompletionCallback.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface ContentItemCursor extends Exportable {
	
	boolean hasNext();
	
	boolean isExpired();
	
	ContentItem[] getFetchResults();
	
	/**
	 * Completion arrives asynchronously through the callback rather than as a return value.
	 */
	void fetchNext(int maxItems, CompletionCallback callback);
}
