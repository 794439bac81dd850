/*
 * Lets a hidden form field stand in where HasText is expected, with the text read from and written
 * to the field's value.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Hidden;

public class HasTextHiddenAdapter implements HasText {
    private final Hidden hidden;

    public HasTextHiddenAdapter(Hidden hidden) {
        super();
        this.hidden = hidden;
    }

    @Override
    public String getText() {
        return hidden.getValue();
    }

    @Override
    public void setText(String text) {
        hidden.setValue(text);
    }
}
