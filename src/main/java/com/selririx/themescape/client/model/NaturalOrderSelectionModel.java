package com.selririx.themescape.client.model;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NaturalOrderSelectionModel<T> extends DTOSelectionModel<T> {

    public NaturalOrderSelectionModel() {
        // Tree maps without a comparator need T to be Comparable. Otherwise queuing a selection
        // throws ClassCastException.
        super(new TreeMap<Object, T>(), new TreeMap<T, Boolean>());
    }

    /**
     * {@inheritDoc }
     * This selection model has natural ordering or natural ordering is supplied
     * for the data objects that it works with.
     */
    @Override
    public Set<T> getSelectedSet() {
        resolveChanges(true);
        return new TreeSet<T>(selectedSet.values());
    }
}
