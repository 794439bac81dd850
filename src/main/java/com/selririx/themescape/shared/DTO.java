package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Serializable transfer object identified by an integer id.
 */
public interface DTO extends IsSerializable {

	public int getId();

}
