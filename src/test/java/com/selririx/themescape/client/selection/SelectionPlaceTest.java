/*
 * Round-trip tests for Selection.toPlace and fromPlace through a plain string map. Each kind of
 * selection, written and then read into another instance, must come back equal to the original or
 * with the same refid. A key left out of the map must clear the field it stands for.
 */
package com.selririx.themescape.client.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selririx.themescape.client.selection.CircleSelection.SelectionType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The selections read back from the URL what they wrote into it.
 */
public class SelectionPlaceTest {

    /**
     * Returns the parameters the selection writes.
     */
    private static Map<String, String> place(Selection selection) {
        Map<String, String> request = new HashMap<String, String>();
        selection.toPlace(request);
        return request;
    }

    /**
     * Reads the written parameters into fresh. Passing an instance that already holds other data
     * checks that fromPlace overwrites that data.
     */
    private static <S extends Selection> S reread(S selection, S fresh) {
        fresh.fromPlace(place(selection));
        return fresh;
    }

    @Test
    public void circlesAreCentredOnADocumentOrOnAPoint() {
        CircleSelection byDoc = new CircleSelection(296, 2000, SelectionType.LINKS);
        assertEquals("296", place(byDoc).get("doc"));
        // A circle centred on a document writes doc and no cx.
        assertFalse(place(byDoc).containsKey("cx"));
        assertEquals(byDoc, reread(byDoc, new CircleSelection()));

        CircleSelection byPoint = new CircleSelection(39518, 25001, 8000, SelectionType.CIRCLE);
        assertFalse(place(byPoint).containsKey("doc"));
        // Reading a point circle into a CENTER circle on document 296 gives back exactly the point
        // circle, so the old doc value is dropped.
        assertEquals(byPoint, reread(byPoint, new CircleSelection(296, 0, SelectionType.CENTER)));
        assertEquals(SelectionMode.DOCUMENT, new CircleSelection(296, 0, SelectionType.CENTER).getMode());
    }

    @Test
    public void clumpsContoursAndManualSelectionsKeepTheirKey() {
        assertEquals(new ClumpSelection(38), reread(new ClumpSelection(38), new ClumpSelection()));
        assertEquals(new ContourSelection(5), reread(new ContourSelection(5), new ContourSelection()));
        assertEquals("mxr8q7dd-2n", reread(new ManualSelection("mxr8q7dd-2n"), new ManualSelection()).getRefid());
        // A manual selection with no refid writes no parameters.
        assertEquals(0, place(new ManualSelection()).size());
        // Reading that empty map over a selection whose refid is "old" leaves the refid null.
        assertNull(reread(new ManualSelection(), new ManualSelection("old")).getRefid());
    }
}
