/*
 * A request for the ids of objects of one type that lie inside a coordinate window and a
 * disclosure range, answered with an id result. Only the type's class name is kept, as a string.
 * equals and hashCode use the same three fields, so equal requests hash alike.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.DisclosureRange;

public class QueryVisibleIds<T extends DTO> extends AbstractMapAction<QueryIdsResult>
    implements HasTypeParams<T>{

    @SuppressWarnings("unused")
    QueryVisibleIds() {
        //required for deserialization
    }

    public QueryVisibleIds(Class<T> type, CoordBox window, DisclosureRange disclosureRange) {
        this.window = window;
        this.disclosureRange = disclosureRange;
        // A null type throws NullPointerException here, after window and range have already been
        // assigned.
        typeName = type.getName();
    }

    private String typeName;
    private CoordBox window;
    private DisclosureRange disclosureRange;

    public DisclosureRange getDisclosureRange() {
        return disclosureRange;
    }

    public CoordBox getWindow() {
        return window;
    }

        @Override
    public boolean equals(Object obj) {
        if(obj == null)
        return false;
        // The exact class comparison means this never equals a QueryVisibleObjects, even one built
        // from the same type, window and range.
        if(this.getClass() != obj.getClass())
        return false;
        
        final QueryVisibleIds<T> other = (QueryVisibleIds<T>) obj;
        if((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName))
        return false;
        // Both null, or the same reference, passes. Otherwise this side must be non-null and
        // CoordBox.equals decides.
        if(this.window != other.window
        && (this.window == null || !this.window.equals(other.window)))
        return false;
        if(this.disclosureRange != other.disclosureRange
        && (this.disclosureRange == null || !this.disclosureRange.equals(other.disclosureRange)))
        return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
        hash = 29 * hash + (this.window != null ? this.window.hashCode() : 0);
        hash = 29 * hash + (this.disclosureRange != null ? this.disclosureRange.hashCode() : 0);
        // With all three fields null, hash goes 7, 203, 5887, then 170723.
        return hash;
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
