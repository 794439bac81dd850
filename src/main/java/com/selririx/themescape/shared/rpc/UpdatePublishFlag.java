/*
 * A request that carries two id lists for one type, one marked publish and one marked unpublish,
 * answered with a void result. Ids can come as int arrays, which are boxed into new lists, or as
 * ready lists, which are kept by reference. equals and hashCode use the type name and both lists.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

import java.util.ArrayList;

public class UpdatePublishFlag<T extends DTO> extends AbstractMapAction<VoidResult> implements HasTypeParams<T> {

	@SuppressWarnings("unused")
	UpdatePublishFlag() {
		// required for deserialization
	}

	public UpdatePublishFlag(Class<T> type, int[] publishIds, int[] unpublishIds) {
		// Each array is copied in order, with duplicates kept, into a list sized to the array
		// length: [5, 5, 2] becomes [5, 5, 2]. Nothing stops an id from appearing in both lists,
		// and a null array throws NullPointerException.
		this.publishIds = new ArrayList<Integer>(publishIds.length);
		for (int id : publishIds) {
			this.publishIds.add(id);
		}
		this.unpublishIds = new ArrayList<Integer>(unpublishIds.length);
		for (int id : unpublishIds) {
			this.unpublishIds.add(id);
		}
		this.typeName = type.getName();
	}

	public UpdatePublishFlag(Class<T> type, ArrayList<Integer> publishIds, ArrayList<Integer> unpublishIds) {
		// The caller's lists are stored without copying, so adding to them later changes this
		// action's equals and hashCode.
		this.publishIds = publishIds;
		this.unpublishIds = unpublishIds;
		this.typeName = type.getName();
	}

	private ArrayList<Integer> publishIds;
	private ArrayList<Integer> unpublishIds;
	private String typeName;

	public ArrayList<Integer> getPublishIds() {
		return publishIds;
	}

	public ArrayList<Integer> getUnpublishIds() {
		return unpublishIds;
	}

	public String[] getTypeNames() {
		return new String[]{typeName};
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 59 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
		hash = 59 * hash + (this.publishIds != null ? this.publishIds.hashCode() : 0);
		hash = 59 * hash + (this.unpublishIds != null ? this.unpublishIds.hashCode() : 0);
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
		final UpdatePublishFlag<?> other = (UpdatePublishFlag<?>) obj;
		if ((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
			return false;
		}
		// ArrayList.equals compares element by element in order, so [1, 2] and [2, 1] make
		// different requests.
		if (this.publishIds != other.publishIds && (this.publishIds == null || !this.publishIds.equals(other.publishIds))) {
			return false;
		}
		if (this.unpublishIds != other.unpublishIds && (this.unpublishIds == null || !this.unpublishIds.equals(other.unpublishIds))) {
			return false;
		}
		return true;
	}


}
