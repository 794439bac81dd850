/*
 * An action that pairs a first action returning remote sets of one type with a list of combined
 * actions. It declares the same result type as that first action, and only the type's class name
 * is stored.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.CombinedAction;
import com.selririx.themescape.shared.DTO;

@SuppressWarnings("unused")
public class SerialAction<T extends DTO> extends AbstractMapAction<QueryRemoteSetResult<T>> implements HasTypeParams<T> {
    SerialAction() {
        //required for deserialization
    }

    /**
     * When called with no trailing arguments, combinedActions is an empty array, not null.
     */
    public SerialAction(Class<T> type, MapAction<QueryRemoteSetResult<T>> first, CombinedAction... other) {
        this.first = first;
        this.typeName = type.getName();
        this.combinedActions = other;
    }

    private MapAction<QueryRemoteSetResult<T>> first;
    private CombinedAction []combinedActions;
    private String typeName;

    public MapAction<QueryRemoteSetResult<T>> getFirst() {
        return first;
    }

    public CombinedAction []getCombinedActions() {
        return combinedActions;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
