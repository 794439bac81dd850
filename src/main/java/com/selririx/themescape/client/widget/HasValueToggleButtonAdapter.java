/*
 * Binds a group of toggle buttons to one enum value, much like radio buttons, with an optional
 * extra button that stands for null. Clicks set the value with events requested, and setting the
 * value presses the mapped button and releases the rest.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.ToggleButton;

import java.util.HashMap;
import java.util.Map;

public class HasValueToggleButtonAdapter<V extends Enum<?>> extends HasValueAdapter<V> {

    private final Map<V, ToggleButton> valueButtonMap = new HashMap<V, ToggleButton>();

    public HasValueToggleButtonAdapter(V[] values, final boolean allowToggleUp, ToggleButton nullButton, ToggleButton... toggleButtons) {
        super();
        if (nullButton != null) {
            // HashMap accepts a null key, so the null button shares the map with the enum values.
            valueButtonMap.put(null, nullButton);
            nullButton.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    setValue(null, true);
                }
            });
        }

        // Buttons pair with values by index, so toggleButtons needs at least values.length
        // entries.
        for (int i = 0; i < values.length; i++) {
            valueButtonMap.put(values[i], toggleButtons[i]);
            toggleButtons[i].addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    for (Map.Entry<V, ToggleButton> entry : valueButtonMap.entrySet()) {
                        if (entry.getValue() != event.getSource())
                            continue;
                        // If toggling up is allowed and the clicked button is now up, the value is
                        // cleared; otherwise it becomes that button's key. So with allowToggleUp
                        // false, a second click on value A's button sets A again.
                        if (allowToggleUp && !entry.getValue().isDown())
                            setValue(null, true);
                        else setValue(entry.getKey(), true);
                    }
                }
            });
        }
    }


    @Override
    public void setValue(V value) {
        super.setValue(value);
        for (Map.Entry<V, ToggleButton> entry : valueButtonMap.entrySet()) {
            // Identity comparison works because enum constants and null are unique.
            if (entry.getKey() == value) {
                entry.getValue().setDown(true);
            } else {
                entry.getValue().setDown(false);
            }
        }
    }

    public HasEnabled getEnabled(V value) {
        // Null when no button maps to the value.
        return valueButtonMap.get(value);
    }
}
