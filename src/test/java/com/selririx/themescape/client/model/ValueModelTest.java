/*
 * Tests when ValueModel fires a ValueChangeEvent for QueryOptions. A value equal in slice and sort
 * replaces the stored instance without firing, a different sort order fires, and a set with
 * fireEvents false never fires.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.selririx.themescape.shared.QueryOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ValueModelTest {

    @Test
    public void queryOptionsFireOnlyWhenTheirSliceOrSortChanges() {
        final List<QueryOptions> seen = new ArrayList<QueryOptions>();
        ValueModel<QueryOptions> model = new ValueModel<QueryOptions>();
        model.addValueChangeHandler(new ValueChangeHandler<QueryOptions>() {
            @Override
            public void onValueChange(ValueChangeEvent<QueryOptions> event) {
                seen.add(event.getValue());
            }
        });
        QueryOptions first = new QueryOptions();
        model.setValue(first, true);
        // A copy of first with its two boolean flags set; its slice and sort are the same as
        // first's.
        QueryOptions same = new QueryOptions(first, true, true);
        model.setValue(same, true);
        // The identity check shows the new instance is stored even though no event fired.
        assertTrue("the flags are kept without an event", model.getValue() == same);
        QueryOptions sorted = new QueryOptions(QueryOptions.SortOrder.TITLE_ORDER);
        model.setValue(sorted, true);
        // This differs from sorted, but fireEvents is false, so the handler is not called.
        model.setValue(new QueryOptions(), false);
        assertEquals(2, seen.size());
        // The events carry the exact instances that were set, not copies.
        assertTrue(seen.get(0) == first && seen.get(1) == sorted);
    }
}
