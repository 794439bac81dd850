package com.selririx.themescape.client.widget;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box that fires ValueChangeEvent as the text is typed, not only when it loses focus.
 */
public class CustomTextBox extends TextBox {

    public CustomTextBox() {
        addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                ValueChangeEvent.fire(CustomTextBox.this, getValue());
            }
        });
    }
}
