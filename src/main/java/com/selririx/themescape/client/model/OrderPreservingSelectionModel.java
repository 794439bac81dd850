package com.selririx.themescape.client.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selection retains selection order only on getSelectedSet().
 */
public class OrderPreservingSelectionModel<T> extends DTOSelectionModel<T> {

    public OrderPreservingSelectionModel() {
        // Linked maps keep insertion order, so items come back in the order first selected.
        // Reselecting an item keeps its original position.
        super(new LinkedHashMap<Object, T>(), new LinkedHashMap<T, Boolean>());
    }

    /**
     * {@inheritDoc}
     *
     * @return An ordered set of selected items.
     */
    @Override
    public Set<T> getSelectedSet() {
        resolveChanges(true);
        return new LinkedHashSet<T>(selectedSet.values());
    }
}
