package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Serializable paging state for a remote set: start and next keys, plus an optional exact total
 * size. AbstractCursorUpdater copies that total into a set's count when it is present.
 */
public class CursorInfo implements IsSerializable {

	private String startKey;
	private String nextKey;
	private Integer exactTotalSize;

	public String getStartKey() {
		return startKey;
	}

	public String getNextKey() {
		return nextKey;
	}

	public void setStartKey(String startKey) {
		this.startKey = startKey;
	}

	public void setNextKey(String nextKey) {
		this.nextKey = nextKey;
	}

	public Integer getExactTotalSize() {
		return exactTotalSize;
	}

	public void setExactTotalSize(Integer exactTotalSize) {
		this.exactTotalSize = exactTotalSize;
	}

}
