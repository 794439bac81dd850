/*
 * Tests that WritableCollection.save puts the server's returned copy of an edited TimeSliceDTO at
 * the index of the row with the same id, and that getById then returns that copy. The dispatcher
 * answers each SaveObject synchronously with a fresh object, so the result can be checked as soon
 * as save returns.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.SaveObject;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.client.DispatchAsync;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

import org.junit.Test;

/**
 * Saving an edited slice: the server's copy takes the old row's place in the table's list.
 */
public class WritableCollectionTest {

    @Test
    public void theSavedCopyOfAnEditedItemReplacesItsRowInPlace() {
        final List<TimeSliceDTO> answered = new ArrayList<TimeSliceDTO>();
        // Takes the object out of the SaveObject, builds a new slice with the same id and name,
        // records it, and passes it to the callback at once.
        DispatchAsync server = new DispatchAsync() {
            @Override
            @SuppressWarnings("unchecked")
            public <A extends Action<R>, R extends Result> void execute(A action, AsyncCallback<R> callback) {
                TimeSliceDTO sent = ((SaveObject<TimeSliceDTO>) action).getObject();
                TimeSliceDTO copy = slice(sent.getId(), sent.getName());
                answered.add(copy);
                callback.onSuccess((R) new FetchObjectsResult<TimeSliceDTO>(copy));
            }
        };
        // The collection is built with a null event bus.
        WritableCollection<TimeSliceDTO> slices =
                new WritableCollection<TimeSliceDTO>(server, null, TimeSliceDTO.class);
        List<TimeSliceDTO> rows = new ArrayList<TimeSliceDTO>();
        slices.setBackingList(rows);
        slices.add(slice(1, "One"), false);
        slices.add(slice(2, "Two"), false);

        // The saved object is a new instance, not the one in the list, so the row is found by its
        // id 1.
        slices.save(slice(1, "Renamed"), null, null);

        assertEquals(2, rows.size());
        assertSame(answered.get(0), rows.get(0));
        // The name comes from the sent object, because the server copy repeats it.
        assertEquals("Renamed", rows.get(0).getName());
        assertSame(answered.get(0), slices.getById(1));
    }

    private static TimeSliceDTO slice(int id, String name) {
        TimeSliceDTO slice = new TimeSliceDTO();
        slice.setId(id);
        slice.setName(name);
        // Every slice gets the same fixed date range.
        slice.setDateRange(new DateRange(20000101, 20001231));
        return slice;
    }
}
