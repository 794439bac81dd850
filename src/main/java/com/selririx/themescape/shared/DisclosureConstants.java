/*
 * Converts between a view window's area and an integer disclosure level, scaled by a base level
 * derived from the three configured limits.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DisclosureConstants implements IsSerializable{


    private int maxDisclosure;
    private int maxDocuments;
    private int visibleDocsThreshold;
    
    public int areaToDisclosure(CoordBox window, CoordBox extents) {
        double area = window.getWidth() * window.getHeight();
        double maxArea = extents.getWidth() * extents.getHeight();
        // Disclosure grows as the window shrinks: with base 10, a window a quarter of the extents'
        // area gives 10*4 = 40, and disclosureToArea inverts this.
        return (int) Math.round(maxArea * getBaseDisclosure() / area);
    }
    
    public long disclosureToArea(int disclosure, CoordBox extents) {
        double maxArea = extents.getWidth() * extents.getHeight();
        return Math.round(maxArea * getBaseDisclosure() / disclosure);
    }

    public int getBaseDisclosure() {
        // Both divisions are integer: 10000 documents with a threshold of 100 give 100 levels, and
        // maxDisclosure 1000 then gives base 10. A level count of 0 throws ArithmeticException.
        int disclosureLevels = maxDocuments / visibleDocsThreshold;
        return maxDisclosure / disclosureLevels;
    }

    public int getMaxDisclosure() {
        return maxDisclosure;
    }

    public void setMaxDisclosure(int maxDisclosure) {
        this.maxDisclosure = maxDisclosure;
    }

    public int getMaxDocuments() {
        return maxDocuments;
    }

    public void setMaxDocuments(int maxDocuments) {
        this.maxDocuments = maxDocuments;
    }

    public int getVisibleDocsThreshold() {
        return visibleDocsThreshold;
    }

    public void setVisibleDocsThreshold(int visibleDocsThreshold) {
        this.visibleDocsThreshold = visibleDocsThreshold;
    }
    
}
