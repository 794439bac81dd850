/*
 * Map action that opens the given map id, with a flag saying whether contours are requested;
 * answered by OpenMapResult.
 */
package com.selririx.themescape.shared.rpc;

public class OpenMap extends AbstractMapAction<OpenMapResult> {

    private boolean requestContours;

    OpenMap() {
    }

    public OpenMap(String mapId, boolean requestContours) {
        super(mapId);
        this.requestContours = requestContours;
    }

    public boolean isRequestContours() {
        return requestContours;
    }
}
