/*
 * Plain holder that bundles a group DTO, an IdsLongValues payload and a GroupWritable. It has no
 * behavior beyond its accessors and, unlike its neighbours, does not implement IsSerializable.
 */
package com.selririx.themescape.shared;

import com.selririx.mapreduce.writable.IdsLongValues;
import com.selririx.themescape.mapreduce.user.GroupWritable;

public class AutoGroupDTO {
	
	private GroupDTO groupDTO;
	private IdsLongValues payload;
	private GroupWritable groupWritable;
    
    /**
     * Leaves all three fields null.
     */
    public AutoGroupDTO() {}

	public GroupWritable getGroupWritable() {
		return groupWritable;
	}

	public void setGroupWritable(GroupWritable groupWritable) {
		this.groupWritable = groupWritable;
	}

	public GroupDTO getGroupDTO() {
		return groupDTO;
	}

	public void setGroupDTO(GroupDTO groupDTO) {
		this.groupDTO = groupDTO;
	}

	public IdsLongValues getPayload() {
		return payload;
	}

	public void setPayload(IdsLongValues payload) {
		this.payload = payload;
	}

}
