/*
 * Tests the colours that ContentItemColorModel gives groups, driven only by ChangeSelectionEvents
 * fired on the bus. The model looks each group up through a DTOCollection built with a dynamic
 * proxy. getGroupColor returns one of three things: the lowest free palette index, a group's own
 * colour value, or NON_COLORED_INDEX.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.shared.GroupDTO;

/**
 * The colours a coloured group selection gives its groups.
 */
public class GroupColoursTest {

    private final EventBus bus = new SimpleEventBus();
    /**
     * Groups 1 to 4, of which only group 4 has a colour of its own.
     */
    private final Map<Integer, GroupDTO> groups = new HashMap<Integer, GroupDTO>();
    private final ContentItemColorModel model;

    @SuppressWarnings("unchecked")
    public GroupColoursTest() {
        for (int id = 1; id <= 4; id++) {
            GroupDTO group = new GroupDTO();
            group.setId(id);
            groups.put(id, group);
        }
        groups.get(4).setGroupColor("0xFFCC3300");
        // The proxy answers getById from the groups map and returns null for every other method.
        DTOCollection<GroupDTO> collection = (DTOCollection<GroupDTO>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DTOCollection.class},
                (proxy, method, args) -> "getById".equals(method.getName()) ? groups.get(args[0]) : null);
        // The model receives only the bus and the group collection; its other constructor
        // arguments are null.
        model = new ContentItemColorModel(bus, null, null, null, collection, null);
    }

    /**
     * Fires a UI-sourced GroupSelection. The LinkedHashSet keeps the ids in argument order and
     * drops any repeated id.
     */
    private void select(GroupSelection.Operation op, Integer... ids) {
        bus.fireEvent(new ChangeSelectionEvent(new GroupSelection(new LinkedHashSet<Integer>(Arrays.asList(ids)),
                null, op, true), Selection.Source.UI));
    }

    @Test
    public void groupsTakeTheLowestFreePaletteColourKeepItAndOwnColoursWin() {
        // Palette indices are handed out in selection order, so group 1 gets 0 and group 2 gets 1.
        // Group 4 reports its own ARGB value and takes no palette index.
        select(GroupSelection.Operation.UNION, 1, 2, 4);
        assertEquals(0, model.getGroupColor(1));
        assertEquals(1, model.getGroupColor(2));
        assertEquals(0xFFCC3300, model.getGroupColor(4));

        // Group 1 leaves and frees colour 0, which the new group 3 takes; group 2 keeps its colour.
        select(GroupSelection.Operation.INTERSECTION, 2, 3);
        assertEquals(1, model.getGroupColor(2));
        assertEquals(0, model.getGroupColor(3));
        assertEquals(ContentItemColorModel.NON_COLORED_INDEX, model.getGroupColor(1));

        // A single group is not coloured, and any other selection clears the colours.
        select(GroupSelection.Operation.SINGLE, 1);
        assertEquals(ContentItemColorModel.NON_COLORED_INDEX, model.getGroupColor(1));
        // A null selection clears every colour. After it, a UNION holding only group 1 is coloured
        // again with index 0, unlike the SINGLE operation above.
        bus.fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));
        select(GroupSelection.Operation.UNION, 1);
        assertEquals(0, model.getGroupColor(1));
    }
}
