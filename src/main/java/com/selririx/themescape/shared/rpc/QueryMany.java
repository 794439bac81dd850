/*
 * Builds a request for the items of one element type that belong to one container object, holding
 * only the container's id and two class-name strings. The constructor reads everything from the
 * container at once, so later changes to that object do not reach the request. equals and hashCode
 * use the same three fields, so two requests for the same container and item type compare and hash
 * alike.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.HasRemoteMany;

public class QueryMany<
	ONE extends HasRemoteMany,
	MANY extends DTO
	> extends AbstractMapAction<QueryRemoteSetResult<MANY>> implements HasTypeParams<ONE> {

	/**
	 * This package-private constructor leaves the names null and the id 0 until deserialization
	 * fills them.
	 */
	@SuppressWarnings("unused")
	QueryMany() {
		//required for deserialization
	}

	public QueryMany(Class<MANY> manyType, ONE container) {
		this.containerId = container.getId();
		// The runtime class is used, so a subclass instance records the subclass name. A null
		// container throws NullPointerException on the line above.
		this.containerTypeName = container.getClass().getName();
		this.itemTypeName = manyType.getName();
	}

	private String containerTypeName;
	private String itemTypeName;
	private int containerId;

	public int getContainerId() {
		return containerId;
	}

	/**
	 * The container name comes first and the item name second, in a new array on each call.
	 */
	public String[] getTypeNames() {
		return new String[]{containerTypeName, itemTypeName};
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryMany<ONE, MANY> other = (QueryMany<ONE, MANY>) obj;
		if ((this.containerTypeName == null) ? (other.containerTypeName != null) : !this.containerTypeName.equals(other.containerTypeName)) {
			return false;
		}
		if ((this.itemTypeName == null) ? (other.itemTypeName != null) : !this.itemTypeName.equals(other.itemTypeName)) {
			return false;
		}
		if (this.containerId != other.containerId) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 59 * hash + (this.containerTypeName != null ? this.containerTypeName.hashCode() : 0);
		hash = 59 * hash + (this.itemTypeName != null ? this.itemTypeName.hashCode() : 0);
		// With both names null and containerId 3, hash goes 7, 413, 24367, then 1437656. Int
		// overflow just wraps.
		hash = 59 * hash + this.containerId;
		return hash;
	}


}
