/*
 * Lists the label fonts offered in the options, each tied to a font-family name. fromFontName maps
 * a stored name back to its constant.
 */
package com.selririx.themescape.client.mvp.options;

public enum LabelFontEnum {
    VERDANA("Verdana"),
    MSGOTHIC("MS Gothic"),
    ARIALUNICODEMS("Arial Unicode MS");
    
    private final String labelFont;

    private LabelFontEnum(String labelFont) {
        this.labelFont = labelFont;
    }
    
    public String getLabelFont() {
        return labelFont;
    }
    
    /**
     * Matching uses String.equals, so it is exact and case-sensitive. "verdana" or null both give
     * null.
     */
    public static LabelFontEnum fromFontName(String labelfont) {
        for (LabelFontEnum e : values()) {
            if (e.getLabelFont().equals(labelfont))
                return e;
        }
        return null;
    }
    

}
