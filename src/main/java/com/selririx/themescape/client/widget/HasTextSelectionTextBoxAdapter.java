/*
 * Implements HasTextSelection for a GWT string value box by passing each call and its arguments
 * straight to the box, so positions and lengths follow the box's own rules.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.ValueBoxBase;

public class HasTextSelectionTextBoxAdapter implements HasTextSelection {
    private final ValueBoxBase<String> box;

    public HasTextSelectionTextBoxAdapter(ValueBoxBase<String> box) {
        super();
        this.box = box;
    }

    @Override
    public int getCursorPos() {
        return box.getCursorPos();
    }

    @Override
    public void setCursorPos(int pos) {
        box.setCursorPos(pos);
    }

    @Override
    public void selectAll() {
        box.selectAll();
    }

    @Override
    public void setSelectionRange(int pos, int length) {
        // pos is where the selection starts, and length is how many characters it covers.
        box.setSelectionRange(pos, length);
    }

    @Override
    public int getSelectionLength() {
        return box.getSelectionLength();
    }
}
