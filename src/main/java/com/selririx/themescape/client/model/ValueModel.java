package com.selririx.themescape.client.model;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.selririx.themescape.client.widget.HasValueAdapter;

/**
 * App-wide observable value (the current query options, the current map entry), null until set.
 * As HasValue asks, a ValueChangeEvent is fired only when the new value differs from the old.
 */
public class ValueModel<T> extends HasValueAdapter<T> {

    @Override
    public void setValue(T value, boolean fireEvents) {
        T oldValue = getValue();
        setValue(value);
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, oldValue, value);
        }
    }
}
