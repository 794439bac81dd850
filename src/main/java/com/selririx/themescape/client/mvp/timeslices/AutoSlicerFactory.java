/*
 * Picks the slicer whose steps match a parent slice's interval in months (120, 12 or 1) and passes
 * spanMonths through as the length of each slice.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;

public class AutoSlicerFactory {

    private final UIMessages messages;

    @Inject
    public AutoSlicerFactory(UIMessages messages) {
        this.messages = messages;
    }

    public DateRangeSlicer create(int intervalMonths, int spanMonths) {
        switch (intervalMonths) {
            case 120:
                return new DecadeSlicer(spanMonths, messages);
            case 12:
                return new AnnualSlicer(spanMonths, messages);
            case 1:
                return new MonthlySlicer(spanMonths, messages);
            // Any other interval throws; getChildIds catches this and returns null.
            default:
                throw new IllegalArgumentException("No suitable time slicer");
        }
    }
}
