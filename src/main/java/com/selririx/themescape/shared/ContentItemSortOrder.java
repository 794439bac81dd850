/*
 * Serializable choice of content ordering: by id or by date.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum ContentItemSortOrder implements IsSerializable {
	ID_ORDER,
	DATE_ORDER_ASCENDING,
	DATE_ORDER_DESCENDING;
}
