/*
 * A request that carries a list of ids for one type, answered with a void result. The ids may come
 * as an int array, which is boxed into a new list in order, or as a list, which is kept as is.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

import java.util.ArrayList;

public class UpdateRecentIds<T extends DTO> extends AbstractMapAction<VoidResult> implements HasTypeParams<T> {
	@SuppressWarnings("unused")
	UpdateRecentIds() {
		// required for deserialization
	}

	public UpdateRecentIds(Class<T> type, int[] ids) {
		// Order and duplicates are kept: [3, 3, 8] becomes [3, 3, 8]. A null array throws
		// NullPointerException.
		this.ids = new ArrayList<Integer>(ids.length);
		for (int id : ids) {
			this.ids.add(id);
		}
		this.typeName = type.getName();
	}

	public UpdateRecentIds(Class<T> type, ArrayList<Integer> recentIds) {
		ids = recentIds;
		typeName = type.getName();
	}

	private ArrayList<Integer> ids;
	private String typeName;

	public ArrayList<Integer> getIds() {
		return ids;
	}

	public String[] getTypeNames() {
		return new String[]{typeName};
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 59 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
		hash = 59 * hash + (this.ids != null ? this.ids.hashCode() : 0);
		// With a null name and a null list, hash goes 5, 295, then 17405. An empty list hashes to
		// 1, giving 17406.
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final UpdateRecentIds<?> other = (UpdateRecentIds<?>) obj;
		if ((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
			return false;
		}
		if (this.ids != other.ids && (this.ids == null || !this.ids.equals(other.ids))) {
			return false;
		}
		return true;
	}
}
