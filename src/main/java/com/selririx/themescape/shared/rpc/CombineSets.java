/*
 * Map action that asks for several remote sets of one DTO type to be combined by a chosen mode,
 * answered by a set query result. The type is kept as its class name, which getTypeNames returns
 * as a one-element array.
 */
package com.selririx.themescape.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

public class CombineSets<T extends DTO> extends AbstractMapAction<QueryRemoteSetResult<T>> implements HasTypeParams<T> {

    private RemoteSet<T>[] remoteSets;
    private CombineMode mode;
    private String typeName;

    @SuppressWarnings("unchecked")
    CombineSets() {
    }

    public CombineSets(Class<T> type, RemoteSet<T> remoteSet) {
        // A single set is wrapped in a one-element array with the union mode.
        this(type, new RemoteSet[]{remoteSet}, CombineMode.UNION);
    }

    @SuppressWarnings("unchecked")
    public CombineSets(Class<T> type, RemoteSet<T>[] remoteSets, CombineMode mode) {
        this.typeName = type.getName();
        this.remoteSets = remoteSets;
        this.mode = mode;
    }

    public RemoteSet<T>[] getRemoteSets() {
        return remoteSets;
    }

    public CombineMode getMode() {
        return mode;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }

    public enum CombineMode implements IsSerializable {

        SUBSTRACT, INTERSECT, UNION, DIFFERENCE
    };
}
