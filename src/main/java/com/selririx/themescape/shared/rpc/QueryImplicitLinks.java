/*
 * Circle query that adds a maximum link count, keeping both the point-centred and the
 * document-centred forms of its base class.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.CoordPoint;

public class QueryImplicitLinks extends QueryCircleContentItems {

    private int maxLinks;

    QueryImplicitLinks() {
    }

    public QueryImplicitLinks(CoordPoint center, int radius, int maxLinks) {
        super(center, radius);
        this.maxLinks = maxLinks;
    }

    public QueryImplicitLinks(int docId, int radius, int maxLinks) {
        super(docId, radius);
        this.maxLinks = maxLinks;
    }

    public int getMaxLinks() {
        return maxLinks;
    }
}
