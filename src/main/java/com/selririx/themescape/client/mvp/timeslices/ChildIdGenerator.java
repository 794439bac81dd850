package com.selririx.themescape.client.mvp.timeslices;

import com.google.inject.Inject;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.TimeSliceDTO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates ids for child timeslices based on their position and the id of
 * their parent.
 * 
 * A compound id holds the parent id in the upper 16 bits and the child's
 * position in the lower 16 bits.
 */
public class ChildIdGenerator {

    private final AutoSlicerFactory slicerFactory;

    @Inject
    public ChildIdGenerator(AutoSlicerFactory slicerFactory) {
        this.slicerFactory = slicerFactory;
    }

    /**
     * Read a timeslices data range object and create a date range, with the children
     * ids, for each auto create time slice.
     * 
     * @param parentSlice parent timeslice
     * @param rangeToIdMap zero-based id assignments by range (passed in to be populated)
     * @return range to id assignment map
     */
    public Map createRangeToIdMapping(TimeSliceDTO parentSlice, LinkedHashMap<DateRange, Integer> rangeToIdMap) {

        // The map is emptied first so that it holds only this parent's children.
        rangeToIdMap.clear();

        DateRangeSlicer slicer = slicerFactory.create(parentSlice.getIntervalMonths(), parentSlice.getSpanMonths());

        Map<String, DateRange> subranges = slicer.slice(parentSlice.getDateRange());

        // Positions here are zero-based, unlike getChildIds and createIdToRangeMapping, which
        // start at 1.
        short id = 0;
        for (Map.Entry<String, DateRange> entry : subranges.entrySet()) {
            DateRange range = entry.getValue();
            // The short cast keeps only the low 16 bits of the parent id.
            int childId = getCompoundId((short) parentSlice.getId(), id);
            rangeToIdMap.put(range, childId);
            id++;
        }

        return rangeToIdMap;
    }

    /**
     * Read a timeslices data range object and create an array of the children ids.
     * 
     * @param parentSlice parent timeslice
     * @return array of 'number of children' length, with one-based compound ids,
     *         or null if no slicer fits the parent's interval.
     */
    public int[] getChildIds(TimeSliceDTO parentSlice) {
    	// Stays null when no slicer fits the parent's interval.
    	DateRangeSlicer slicer = null;
    	int[] idList = null;
        try {
	        slicer = slicerFactory.create(parentSlice.getIntervalMonths(), parentSlice.getSpanMonths());
	        int subranges = slicer.getNumChildren(parentSlice.getDateRange());
	        // A zero or negative count yields an empty array rather than null.
	        if (subranges <= 0) 
	        	return new int[] {};

	        idList = new int[subranges];
	        // Ids are one-based. Child 1 of parent 3 is (3 << 16) | 1 = 196609.
	        for (short i = 0; i < subranges; i++) {
	        	idList[i] = getCompoundId((short) parentSlice.getId(), (short) (i + 1));
	        }
        } catch (IllegalArgumentException e) {
        	// no slicer for this interval
        }
        return idList;
    }

    /**
     * Read a timeslices data range object and create a date range, with the children
     * ids, for each auto create time slice.
     * 
     * @param parentSlice parent timeslice
     * @param idToRangeMap one-based id assignments by range (passed in to be populated)
     * @return id to range assignment map
     */
    public Map createIdToRangeMapping(TimeSliceDTO parentSlice, LinkedHashMap<Integer, DateRange> idToRangeMap) {

        idToRangeMap.clear();

        DateRangeSlicer slicer = slicerFactory.create(parentSlice.getIntervalMonths(), parentSlice.getSpanMonths());

        Map<String, DateRange> subranges = slicer.slice(parentSlice.getDateRange());

        short id = 1;
        for (Map.Entry<String, DateRange> entry : subranges.entrySet()) {
            DateRange range = entry.getValue();
            int childId = getCompoundId((short) parentSlice.getId(), id);
            idToRangeMap.put(childId, range);
            id++;
        }

        return idToRangeMap;
    }

    /**
     * Form a timeslice id from a parent and child timeslice id
     * 
     * @param parent parent id
     * @param child child id
     * @return timeslice id
     */
    public int getCompoundId(short parent, short child) {
        assert (parent <= Short.MAX_VALUE);
        assert (child <= Short.MAX_VALUE);
        // Parent 2, child 5 gives 2 * 65536 + 5 = 131077. A negative child would sign-extend over
        // the parent bits, so positions must stay within 0..32767.
        return parent << 16 | child;
    }

    public int getParentId(int key) {
        assert (key <= Integer.MAX_VALUE);
        // Keys no larger than Short.MAX_VALUE are returned as plain parent ids, not split.
        if (key <= Short.MAX_VALUE)
            return key;
        // 131077 >> 16 = 2.
        return key >> 16;
    }

    public int getChildId(int key) {
        assert (key <= Integer.MAX_VALUE);
        // 131077 & 0xffff = 5.
        return key & 0xffff;
    }
}
