/*
 * Lists the grid resolutions offered in the options, each holding the number named in it (2 for
 * RESOLUTION_2X2). fromSize maps a stored number back to its constant.
 */
package com.selririx.themescape.client.mvp.options;

public enum GridResolutionEnum {
    RESOLUTION_2X2(2),
    RESOLUTION_4X4(4),
    RESOLUTION_8X8(8),
    RESOLUTION_16X16(16);
    
    private final int size;

    private GridResolutionEnum(int size) {
        this.size = size;
    }
    
    public int getSize() {
        return size;
    }
    
    /**
     * Linear search over values(). fromSize(8) gives RESOLUTION_8X8, while a number not in the
     * table, such as 3, gives null.
     */
    public static GridResolutionEnum fromSize(int size) {
        for (GridResolutionEnum e : values()) {
            if (e.getSize() == size)
                return e;
        }
        return null;
    }
}
