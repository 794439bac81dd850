/*
 * Presents a text box's text as a String HasValue for code that binds values, reading through
 * getText and writing through setText. Handler registration and event firing are not offered and
 * throw UnsupportedOperationException.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

public class HasValueTextBoxAdapter implements HasValue<String> {

    private CustomTextBox textBox;

    public HasValueTextBoxAdapter(CustomTextBox textBox) {
        this.textBox = textBox;

    }



    @Override
    public String getValue() {
        return textBox.getText();
    }

    @Override
    public void setValue(String value) {
        // Routes to the two-argument form with firing off.
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean fireEvents) {
        textBox.setText(value);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void fireEvent(GwtEvent<?> event) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
