/*
 * Serializable value object carrying a CombineSets mode and a map action whose result is a query
 * result over content items. Both fields are mutable and may be null.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

/**
 * Pairs a combine mode with a map action.
 */
public class CombinedAction implements IsSerializable {
	private CombineSets.CombineMode mode;
	private MapAction<QueryRemoteSetResult<ContentItemDTO>> action;

	/**
	 * GWT RPC needs a no-argument constructor; this one leaves both fields null.
	 */
	public CombinedAction() {}

	public CombinedAction(CombineSets.CombineMode mode,	MapAction<QueryRemoteSetResult<ContentItemDTO>> action) {
		this.mode = mode;
		this.action = action;
	}

	public CombineSets.CombineMode getMode() {
		return mode;
	}
	public void setMode(CombineSets.CombineMode mode) {
		this.mode = mode;
	}
	public MapAction<QueryRemoteSetResult<ContentItemDTO>> getAction() {
		return action;
	}
	public void setAction(MapAction<QueryRemoteSetResult<ContentItemDTO>> action) {
		this.action = action;
	}
}
