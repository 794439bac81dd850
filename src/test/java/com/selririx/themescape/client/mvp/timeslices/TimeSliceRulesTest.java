/*
 * Tests the automatic time slicers and ChildIdGenerator. AutoSlicerFactory.create takes an
 * interval and a span in months, where 120, 12 and 1 give decade, year and month slicers. Each
 * slicer returns an ordered map from label to DateRange, and getNumChildren must match its size.
 * Labels come from the UIMessages.properties file read through a proxy. ChildIdGenerator turns a
 * parent slice into packed child ids and the same ids mapped to ranges.
 */
package com.selririx.themescape.client.mvp.timeslices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.TimeSliceDTO;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Auto-slicing by decade, year and month, and the ids of the child slices.
 */
public class TimeSliceRulesTest {

    /**
     * Static, so the properties file is read once for the class.
     */
    private static final UIMessages MESSAGES = messages();
    private final AutoSlicerFactory factory = new AutoSlicerFactory(MESSAGES);

    @Test
    public void slicesByDecadeYearAndMonthCoverTheRangeInOrder() {
        // Slices snap to whole decades: a range starting in 1995 gets a 1990s slice that begins in
        // 1990, and a range ending in 2014 gets the whole 2010s.
        assertSlices(factory.create(120, 120), new DateRange(19950101, 20141231),
                "{1990s=19900101-19991231, 2000s=20000101-20091231, 2010s=20100101-20191231}");
        assertSlices(factory.create(12, 12), new DateRange(20050101, 20071130),
                "{2005=20050101-20051231, 2006=20060101-20061231, 2007=20070101-20071231}");
        // Each monthly slice is labelled with its first and last month, which are the same for a
        // one-month span.
        assertSlices(factory.create(1, 1), new DateRange(20101101, 20110215),
                "{11/2010 - 11/2010=20101101-20101130, 12/2010 - 12/2010=20101201-20101231,"
                        + " 1/2011 - 1/2011=20110101-20110131, 2/2011 - 2/2011=20110201-20110228}");
    }

    @Test
    public void aRangeEndingWhereASliceEndsGetsNoSliceBeyondIt() {
        // A range that ends on the last day of the 2000s yields no 2010s slice.
        assertSlices(factory.create(120, 120), new DateRange(19950101, 20091231),
                "{1990s=19900101-19991231, 2000s=20000101-20091231}");
        assertSlices(factory.create(12, 12), new DateRange(20050101, 20061231),
                "{2005=20050101-20051231, 2006=20060101-20061231}");
        assertSlices(factory.create(1, 1), new DateRange(20101101, 20101231),
                "{11/2010 - 11/2010=20101101-20101130, 12/2010 - 12/2010=20101201-20101231}");
    }

    @Test
    public void aMonthlySliceAcrossTheNewYearIsNamedWithItsEndYear() {
        // A three-month slicer covers from November to the end of January in one slice, and its
        // label shows the year of the end month.
        assertEquals("{11/2010 - 1/2011=20101101-20110131}",
                new MonthlySlicer(3, MESSAGES).slice(new DateRange(20101101, 20110115)).toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyDecadeYearAndMonthIntervalsHaveASlicer() {
        // An interval of 6 months has no slicer, so create throws IllegalArgumentException.
        factory.create(6, 6);
    }

    @Test
    public void childIdsPackTheParentAboveTheOneBasedChildNumber() {
        ChildIdGenerator idgen = new ChildIdGenerator(factory);
        TimeSliceDTO decades = slice(2, new DateRange(19950101, 20141231), 120);
        int[] ids = idgen.getChildIds(decades);
        // Parent 2 shifted left by 16 is 131072, and the one-based child numbers fill the low
        // bits: 131073, 131074, 131075.
        assertArrayEquals(new int[]{(2 << 16) | 1, (2 << 16) | 2, (2 << 16) | 3}, ids);
        // For the id 131074, the parent is 2 and the child number is also 2.
        assertEquals(2, idgen.getParentId(ids[1]));
        assertEquals(2, idgen.getChildId(ids[1]));
        // A plain slice id is its own parent id.
        assertEquals(4, idgen.getParentId(4));

        // A LinkedHashMap keeps insertion order, so the keys can be compared in order with the ids
        // from getChildIds.
        LinkedHashMap<Integer, DateRange> idToRange = new LinkedHashMap<Integer, DateRange>();
        idgen.createIdToRangeMapping(decades, idToRange);
        assertEquals(new ArrayList<Integer>(idToRange.keySet()).toString(), toList(ids).toString());
        assertEquals(new DateRange(20000101, 20091231), idToRange.get(ids[1]));

        // A slice with a zero interval has no children, and getChildIds returns null rather than
        // an empty array.
        assertNull(idgen.getChildIds(slice(1, new DateRange(19950101, 20041231), 0)));
    }

    /**
     * Compares labels, ranges and their order through the map's toString, then checks
     * getNumChildren against the map's size.
     */
    private static void assertSlices(DateRangeSlicer slicer, DateRange range, String expected) {
        Map<String, DateRange> slices = slicer.slice(range);
        assertEquals(expected, slices.toString());
        assertEquals(slices.size(), slicer.getNumChildren(range));
    }

    /**
     * Sets the interval and the span to the same number of months.
     */
    private static TimeSliceDTO slice(int id, DateRange range, int months) {
        TimeSliceDTO slice = new TimeSliceDTO();
        slice.setId(id);
        slice.setDateRange(range);
        slice.setIntervalMonths(months);
        slice.setSpanMonths(months);
        return slice;
    }

    private static ArrayList<Integer> toList(int[] ids) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    /**
     * The shipped UIMessages.properties, each {n} replaced by its argument as GWT does.
     */
    private static UIMessages messages() {
        // Any failure while loading is rethrown as IllegalStateException. Because this runs in a
        // static initializer, TimeSliceRulesTest then fails to initialize.
        final Properties properties = new Properties();
        try (InputStream in = UIMessages.class.getResourceAsStream("UIMessages.properties")) {
            properties.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return (UIMessages) Proxy.newProxyInstance(UIMessages.class.getClassLoader(),
                new Class<?>[]{UIMessages.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The method name is the properties key, and each {i} is replaced by
                        // argument i. Methods with no arguments get a null args array, so the loop
                        // does not run.
                        String text = properties.getProperty(method.getName());
                        for (int i = 0; args != null && i < args.length; i++) {
                            text = text.replace("{" + i + "}", String.valueOf(args[i]));
                        }
                        return text;
                    }
                });
    }
}
