/*
 * Lets an action report the names of the DTO classes it works on.
 */
package com.selririx.themescape.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.shared.DTO;

public interface HasTypeParams<T extends DTO> extends IsSerializable {

    public String[] getTypeNames();
}
