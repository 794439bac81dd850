/*
 * Tests HasValueAdapter.setValue(value, fireEvents). With true, it calls the overridable
 * one-argument setValue and then fires a ValueChangeEvent, even when the value did not change.
 * With false, it only calls the setter.
 */
package com.selririx.themescape.client.widget;

import static org.junit.Assert.assertEquals;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HasValueAdapterTest {

    @Test
    public void settingWithEventsGoesThroughTheOverridableSetterAndFiresEvenWhenUnchanged() {
        final List<String> seen = new ArrayList<String>();
        // The subclass logs each call to the one-argument setter, so the log shows each set and
        // each event in the order they happen.
        HasValueAdapter<String> adapter = new HasValueAdapter<String>("a") {
            @Override
            public void setValue(String value) {
                seen.add("set " + value);
                super.setValue(value);
            }
        };
        adapter.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                seen.add("event " + event.getValue());
            }
        });
        adapter.setValue("b", true);
        // Setting "b" again fires again: unlike ValueModel, the adapter does not compare with the
        // old value.
        adapter.setValue("b", true);
        adapter.setValue("c", false);
        // Each set comes before its event, and the set with false adds no event.
        assertEquals("[set b, event b, set b, event b, set c]", seen.toString());
        assertEquals("c", adapter.getValue());
    }
}
