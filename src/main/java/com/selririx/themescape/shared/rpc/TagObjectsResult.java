/*
 * A reply that carries an int array of tags and inherits cursor-updating behavior from its
 * superclass.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.AbstractCursorUpdater;
import com.selririx.themescape.shared.DTO;

import net.customware.gwt.dispatch.shared.Result;

public class TagObjectsResult<T extends DTO> extends AbstractCursorUpdater<T> implements Result {
	TagObjectsResult() {
		//required for deserialization
	}
	
	public TagObjectsResult(int[] tags) {
		this.tags = tags;
	}
	
	/**
	 * Two distinct negative markers are exposed by name, so readers of getTags can test entries
	 * against these constants.
	 */
	public static final int NO_TAG = -1;
	public static final int MULTI_TAG = - 2;
	private int []tags;

	public int[] getTags() {
		return tags;
	}
}
