/*
 * Each label size carries one number for peaks and one for regions. Preferences keep only that
 * number, and the two lookups turn it back into a constant.
 */
package com.selririx.themescape.client.mvp.options;

/**
 * Maps the peak size and region size for three different label sizes.
 */
public enum LabelSizeEnum {

    SMALL   (7, 15),
    MEDIUM  (10, 20),
    LARGE   (15, 30);

    private final int peakSize;
    private final int regionSize;
    
    LabelSizeEnum(int peak, int region) {
        this.peakSize = peak;
        this.regionSize = region;
    }
    
    public int getPeakSize() {
        return peakSize;
    }
    
    public int getRegionSize() {
        return regionSize;
    }
    
    /**
     * Searches peak sizes only. fromPeakSize(10) gives MEDIUM, and fromPeakSize(15) gives LARGE,
     * even though 15 is also SMALL's region size.
     */
    public static LabelSizeEnum fromPeakSize(int peakSize) {
        for (LabelSizeEnum e : values()) {
            if (e.getPeakSize() == peakSize)
                return e;
        }
        return null;
    }
    
    /**
     * Searches region sizes only. fromRegionSize(15) gives SMALL, while 7, which exists only as a
     * peak size, gives null.
     */
    public static LabelSizeEnum fromRegionSize(int regionSize) {
        for (LabelSizeEnum e : values()) {
            if (e.getRegionSize() == regionSize)
                return e;
        }
        return null;
    }
}
