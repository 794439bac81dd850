/*
 * Result carrying a source map id and a destination map id, both fixed at construction and only
 * read afterwards.
 */
package com.selririx.themescape.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class PublishMapResult implements Result {

    private String srcMapId;
    private String destMapId;

    PublishMapResult() {
    }

    public PublishMapResult(String srcMapId, String destMapId) {
        this.srcMapId = srcMapId;
        this.destMapId = destMapId;
    }

    public String getSrcMapId() {
        return srcMapId;
    }

    public String getDestMapId() {
        return destMapId;
    }
}
