/*
 * Map action asking for DTOs of one type by id, with the type kept as a class name. Every
 * constructor ends with the ids in an ArrayList of Integer, so equality and hash code can compare
 * them as lists.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;

import java.util.ArrayList;

public class FetchObjects<T extends DTO> extends AbstractMapAction<FetchObjectsResult<T>> implements HasTypeParams<T> {

    private String typeName;
    private ArrayList<Integer> ids;

    FetchObjects() {
    }

    public FetchObjects(Class<T> type, int[] ids) {
        // Boxes each id in array order; {3, 7} becomes the list [3, 7].
        this.ids = new ArrayList<Integer>(ids.length);
        for (int id: ids) {
            this.ids.add(id);
        }
        this.typeName = type.getName();
    }

    public FetchObjects(Class<T> type, int id) {
        this.ids = new ArrayList<Integer>(1);
        this.ids.add(id);
        this.typeName = type.getName();
    }

    public FetchObjects(Class<T> type, ArrayList<Integer> ids) {
        // Keeps the caller's list itself, not a copy.
        this.ids = ids;
        this.typeName = type.getName();
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public String[] getTypeNames() {
        return new String[] {typeName};
    }

    /**
     * Type name and id list must both match, ids compared in order, so [1, 2] differs from [2, 1];
     * map id and query options are ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FetchObjects<T> other = (FetchObjects<T>) obj;
        if ((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
            return false;
        }
        if (this.ids != other.ids && (this.ids == null || !this.ids.equals(other.ids))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 47 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
        hash = 47 * hash + (this.ids != null ? this.ids.hashCode() : 0);
        return hash;
    }
}
