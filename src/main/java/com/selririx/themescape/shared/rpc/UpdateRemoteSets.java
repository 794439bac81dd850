/*
 * A request that carries an array of remote sets of one type, with that type's class name,
 * answered with remote sets of the same type. The array is stored as given and returned by
 * getRemoteSets without copying.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

@SuppressWarnings("unused")
public class UpdateRemoteSets<T extends DTO> extends AbstractMapAction<QueryRemoteSetResult<T>> implements HasTypeParams<T> {
    UpdateRemoteSets() {
        // required for deserialization
    }

    public UpdateRemoteSets(Class<T> type, RemoteSet<T>[] remoteSets) {
        this.typeName = type.getName();
        this.remoteSets = remoteSets;
    }

    private RemoteSet<T>[] remoteSets;
    private String typeName;


    public RemoteSet [] getRemoteSets() {
        return remoteSets;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
