/*
 * Declares the map's themable colours as a GWT ConstantsWithLookup interface. Each method returns
 * one colour string: the map backgrounds, ten contour gradient steps, document states, ten group
 * colours, labels, the area selection fill and the grid. The four scheme subinterfaces inherit
 * every key, so a key added here needs a value in each scheme. Because ConstantsWithLookup also
 * resolves keys by method name, numbered keys can be read by building the name, e.g. "GROUP_COLOR"
 * + 3.
 */
package com.selririx.themescape.client.resources.scheme;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface ColorScheme extends ConstantsWithLookup {

    // Map
    String MAP_BACKGROUND_COLOR();
    String PRESHADED_BACKGROUND_COLOR();

    // Contour Layers

    String CONTOUR_GRADIENT0();
    /**
     * The ten gradient keys are numbered 0 to 9 with no gaps, so a name built from an index in
     * that range always matches a method.
     */
    String CONTOUR_GRADIENT1();
    String CONTOUR_GRADIENT2();
    String CONTOUR_GRADIENT3();
    String CONTOUR_GRADIENT4();
    String CONTOUR_GRADIENT5();
    String CONTOUR_GRADIENT6();
    String CONTOUR_GRADIENT7();
    String CONTOUR_GRADIENT8();
    String CONTOUR_GRADIENT9();

    String CONTOUR_COLOR();

    // Documents

    String REGULAR_DOCUMENT_COLOR();
    String DIMMED_DOCUMENT_COLOR();

    String SELECTED_COLOR();   // color for documents which have been selected
    String HIGHLIGHTED_COLOR(); // color for documents when mouse floats over
    String MARK_COLOR();

    String TEMPORARY_DOCUMENT_FILL_COLOR();
    String TEMPORARY_DOCUMENT_BORDER_COLOR();

    // 10 colors
    String GROUP_COLOR0();
    String GROUP_COLOR1();
    String GROUP_COLOR2();
    String GROUP_COLOR3();
    String GROUP_COLOR4();
    String GROUP_COLOR5();
    String GROUP_COLOR6();
    String GROUP_COLOR7();
    String GROUP_COLOR8();
    String GROUP_COLOR9();

    String REGIONAL_LABEL_COLOR();
    String PEAK_LABEL_COLOR();

    // Circle

    String AREA_SELECTION_FILL_COLOR();

    // Grid

    String GRID_LINE_COLOR();
    String GRID_CROSS_COLOR();

    String GRID_LABEL_COLOR();
}
