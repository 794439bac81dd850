/*
 * Cursor position and text selection operations for a text input.
 */
package com.selririx.themescape.client.widget;

public interface HasTextSelection {
    int getCursorPos();

    void setCursorPos(int pos);

    void selectAll();

    void setSelectionRange(int pos, int length);

    int getSelectionLength();
}
