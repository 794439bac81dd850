/*
 * Lists the kinds of query and maps a stored ordinal back to its constant.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum QueryType implements IsSerializable {

    BOOLEAN,
    TITLES,
    ALL_THE_WORDS,
    ANY_OF_THE_WORDS,
    LITERAL_PHRASE,
    IDS;

    public static QueryType fromOrdinal(int ordinal) {
        for (QueryType type : QueryType.values()) {
            if (ordinal == type.ordinal()) {
                return type;
            }

        }
        // Ordinals outside 0..5 yield null rather than an exception.
        return null;
    }
}
