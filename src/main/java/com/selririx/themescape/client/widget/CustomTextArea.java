package com.selririx.themescape.client.widget;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.ui.TextArea;

/**
 * A text area that fires ValueChangeEvent as the text is typed, not only when it loses focus.
 */
public class CustomTextArea extends TextArea {

    public CustomTextArea() {
        addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                ValueChangeEvent.fire(CustomTextArea.this, getValue());
            }
        });
    }
}
