/*
 * A result that carries one or more remote sets and inherits cursor-updating behavior from its
 * superclass. The single-set constructor wraps its argument in a one-element array, so both
 * getters read the same field.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.AbstractCursorUpdater;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

import net.customware.gwt.dispatch.shared.Result;

public class QueryRemoteSetResult<T extends DTO> extends AbstractCursorUpdater<T> implements Result {
	@SuppressWarnings("unused")
	QueryRemoteSetResult() {
		//require for deserialization
	}

	public QueryRemoteSetResult(RemoteSet<T> ref) {
		this(new RemoteSet[]{ref});
	}

	public QueryRemoteSetResult(RemoteSet<T>[] refs) {
		this.refs = refs;
	}

	/**
	 * Only element 0 is returned. An empty array throws ArrayIndexOutOfBoundsException, and a null
	 * one throws NullPointerException.
	 */
	public RemoteSet<T> getRemoteSet() {
		return refs[0];
	}

	public RemoteSet<T> []getRemoteSets() {
		return refs;
	}

	private RemoteSet<T> []refs;
}
