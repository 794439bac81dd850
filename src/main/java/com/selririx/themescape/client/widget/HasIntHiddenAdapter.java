/*
 * Presents a hidden form field as an Integer value by converting to and from the field's string
 * value.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.Hidden;

public class HasIntHiddenAdapter extends HasValueAdapter<Integer> {
    private final Hidden hidden;
    public HasIntHiddenAdapter(Hidden hidden) {
        super();
        this.hidden = hidden;
    }

    @Override
    public Integer getValue() {
        // Non-numeric or empty text throws NumberFormatException.
        return new Integer(hidden.getValue());
    }

    @Override
    public void setValue(Integer value) {
        hidden.setValue(value.toString());
    }
}
