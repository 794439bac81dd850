/*
 * A request of the same shape as the id query, with a type name, a coordinate window and a
 * disclosure range. Its result type is a fetch-objects result for that type. equals and hashCode
 * use these three fields, with 37 as the multiplier here.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.DisclosureRange;

@SuppressWarnings("unused")
public class QueryVisibleObjects<T extends DTO> extends AbstractMapAction<FetchObjectsResult<T>> implements HasTypeParams<T> {

    QueryVisibleObjects() {
        //required for deserialization
    }
    /**
     * Window and range are stored as given, and only the class name of the type is recorded.
     */
    public QueryVisibleObjects(Class<T> type, CoordBox window, DisclosureRange disclosureRange) {
        this.window = window;
        this.disclosureRange = disclosureRange;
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
		if(obj == null) {
			return false;
		}
		// An exact class match is required, so other action classes with the same fields never
		// compare equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryVisibleObjects other = (QueryVisibleObjects) obj;
		if((this.typeName == null) ? (other.typeName != null) : !this.typeName.equals(other.typeName)) {
			return false;
		}
		if (this.window != other.window && (this.window == null || !this.window.equals(other.window))) {
			return false;
		}
		// The identity check accepts two null ranges. Otherwise DisclosureRange.equals decides.
		if (this.disclosureRange != other.disclosureRange && (this.disclosureRange == null || !this.disclosureRange.equals(other.disclosureRange))) {
			return false;
		}
		return true;
    }

    @Override
    public int hashCode() {
		int hash = 7;
		hash = 37 * hash + (this.typeName != null ? this.typeName.hashCode() : 0);
		hash = 37 * hash + (this.window != null ? this.window.hashCode() : 0);
		hash = 37 * hash + (this.disclosureRange != null ? this.disclosureRange.hashCode() : 0);
		// With all fields null, hash goes 7, 259, 9583, then 354571.
		return hash;
    }

    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
