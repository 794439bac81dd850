/*
 * Lists the selection kinds; CircleSelection reports CIRCLE, DOCUMENT or LINKS depending on its
 * type.
 */
package com.selririx.themescape.client.selection;

public enum SelectionMode {
    TOPIC, GROUP, CONTOUR, CIRCLE, LINKS, CLUMP, MANUAL, MARK, DOCUMENT
}
