/*
 * Checks the equality rules of QueryOptions, how a RemoteSet takes its query options from its
 * action and expires by wall-clock time, and the id ordering of DTOs.
 */
package com.selririx.themescape.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selririx.themescape.shared.rpc.ExplicitQuery;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void queryOptionsCompareBySliceAndSortOnly() {
        QueryOptions options = new QueryOptions(QueryOptions.SortOrder.TITLE_ORDER);
        options.setTimeSliceSelection(new TimeSliceSelection(2, new DateRange(19900101, 19991231)));
        // The test expects this copy, made with both flags set, to equal the original and share
        // its hash, since only the time slice and sort order count.
        QueryOptions fromHistory = new QueryOptions(options, true, true);
        assertEquals(options, fromHistory);
        assertEquals(options.hashCode(), fromHistory.hashCode());
        QueryOptions otherSlice = new QueryOptions(QueryOptions.SortOrder.TITLE_ORDER);
        // It differs from options only in the end year of its range, 1998 instead of 1999.
        otherSlice.setTimeSliceSelection(new TimeSliceSelection(2, new DateRange(19900101, 19981231)));
        assertNotEquals(options, otherSlice);
        assertNotEquals(options, new QueryOptions(QueryOptions.SortOrder.RANK_ORDER));
    }

    @Test
    public void remoteSetsCarryTheirQueryOptionsAndExpireOnTheServerClock() {
        ExplicitQuery query = new ExplicitQuery(QueryType.BOOLEAN, "a");
        QueryOptions options = new QueryOptions(QueryOptions.SortOrder.DATE_ORDER_ASCENDING);
        query.setQueryOptions(options);
        RemoteSet<ContentItemDTO> set = new RemoteSet<ContentItemDTO>("r1", 3, true);
        set.setAction(query);
        // The set reports the options of the query that was given to it as its action.
        assertEquals(options, set.getQueryOptions());
        assertFalse(set.isExpired());
        // An expiry one millisecond before the current System.currentTimeMillis value lies in the
        // past.
        set.setExpires(System.currentTimeMillis() - 1);
        assertTrue(set.isExpired());
        // A zero second argument does not make a set empty, but a set built by fromIdRange(5, 0,
        // false) is empty.
        assertFalse(new RemoteSet<ContentItemDTO>("r1", 0, false).isEmpty());
        assertTrue(RemoteSet.fromIdRange(5, 0, false).isEmpty());
    }

    @Test
    public void dtosAreNaturallyOrderedById() {
        TreeMap<TimeSliceDTO, Boolean> slices = new TreeMap<TimeSliceDTO, Boolean>();
        // The ids go in out of order; the TreeMap iterates them by compareTo, in ascending id.
        for (int id : new int[]{7, 2, 40}) {
            TimeSliceDTO slice = new TimeSliceDTO();
            slice.setId(id);
            slices.put(slice, true);
        }
        int[] ids = new int[3];
        int index = 0;
        for (TimeSliceDTO slice : slices.keySet()) {
            ids[index++] = slice.getId();
        }
        assertEquals("[2, 7, 40]", Arrays.toString(ids));
        TopicDTO a = new TopicDTO();
        a.setId(-3);
        TopicDTO b = new TopicDTO();
        // Comparing -3 with Integer.MAX_VALUE by subtraction would give -2147483650, which wraps
        // to the positive 2147483646, so these signs hold only for a comparison that does not
        // subtract.
        b.setId(Integer.MAX_VALUE);
        assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0 && a.compareTo(a) == 0);
    }
}
