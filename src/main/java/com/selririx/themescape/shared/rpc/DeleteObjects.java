/*
 * Map action naming objects of one writable DTO type by id, with the type kept as a class name.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.WritableDTO;

import java.util.ArrayList;
import java.util.Arrays;

public class DeleteObjects<T extends WritableDTO> extends AbstractMapAction<VoidResult> implements HasTypeParams {

    private String typeName;
    private int[] ids;

    DeleteObjects() {
    }

    @SuppressWarnings("unchecked")
    public DeleteObjects(ArrayList<T> objects) {
        this.ids = new int[objects.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = objects.get(i).getId();
            if (typeName == null) {
                typeName = objects.get(i).getClass().getName();
            }
        }
    }

    public DeleteObjects(Class<T> type, int[] ids) {
        this.ids = ids;
        this.typeName = type.getName();
    }

    public int[] getIds() {
        return ids;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }

    /**
     * Compares type name and id contents in order, ignoring map id and query options; ids {4, 9}
     * and {9, 4} differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeleteObjects other = (DeleteObjects) obj;
        if ((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
            return false;
        }
        if (!Arrays.equals(this.ids, other.ids)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 5;
    }
}
