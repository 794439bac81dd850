/*
 * Result holding the fetched DTOs as a list, built from an array, a list or a single item.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

import java.util.ArrayList;
import java.util.Arrays;

import net.customware.gwt.dispatch.shared.Result;

public class FetchObjectsResult<T extends DTO> implements Result {

    private ArrayList<T> items;

    FetchObjectsResult() {
    }

    @SuppressWarnings("unchecked")
    public FetchObjectsResult(T[] array) {
        // Copies the array's elements into a new list, so later changes to the array do not reach
        // it.
        this.items = new ArrayList<T>(array.length);
        this.items.addAll(Arrays.asList(array));
    }

    public FetchObjectsResult(ArrayList<T> items) {
        this.items = items;
    }

    public FetchObjectsResult(T item) {
        this.items = new ArrayList<T>(1);
        this.items.add(item);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    /**
     * Throws if the list is empty.
     */
    public T getFirst() {
        return items.get(0);
    }
}
