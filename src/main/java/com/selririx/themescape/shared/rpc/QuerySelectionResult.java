/*
 * A reply that holds one page of ids and the total size of the whole result.
 */
package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class QuerySelectionResult implements Result {

	@SuppressWarnings("unused")
	QuerySelectionResult() {
		// required for deserialization
	}

	public QuerySelectionResult(int []pageIds, int totalSize) {
		this.pageIds = pageIds;
		this.totalSize = totalSize;
	}

	/**
	 * This is kept apart from pageIds.length, so a page can carry fewer ids than this total.
	 */
	private int totalSize;
	private int []pageIds;

	public int[] getPageIds() {
		return pageIds;
	}

	public int getTotalSize() {
		return totalSize;
	}
}
