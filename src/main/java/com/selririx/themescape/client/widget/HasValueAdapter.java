package com.selririx.themescape.client.widget;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

/**
 * Holds a value and tells its handlers when it is set with events.
 */
public class HasValueAdapter<T> implements HasValue<T> {

    private final HandlerManager handlers = new HandlerManager(this);
    private T value;

    public HasValueAdapter() {
    }

    public HasValueAdapter(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Goes through setValue(T), so subclasses that override it stay in sync, then fires a
     * ValueChangeEvent whether or not the value changed.
     */
    @Override
    public void setValue(T value, boolean fireEvents) {
        setValue(value);
        if (fireEvents) {
            ValueChangeEvent.fire(this, value);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler) {
        return handlers.addHandler(ValueChangeEvent.getType(), handler);
    }

    @Override
    public void fireEvent(GwtEvent<?> event) {
        handlers.fireEvent(event);
    }
}
