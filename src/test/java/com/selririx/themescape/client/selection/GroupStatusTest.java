package com.selririx.themescape.client.selection;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection.Operation;

/**
 * The status line of a group selection names its combine operation, and any operation on one
 * group reads as a single group.
 */
public class GroupStatusTest {

    /** Answers each message with its name and first argument, e.g. "selectionDocsInGroupUnionMode 78". */
    private static final UIMessages MESSAGES = (UIMessages) Proxy.newProxyInstance(
            GroupStatusTest.class.getClassLoader(), new Class<?>[]{UIMessages.class},
            (proxy, method, args) -> method.getName() + " " + args[0]);

    private static String status(Operation op, Integer... groupIds) {
        return new GroupSelection(new LinkedHashSet<Integer>(Arrays.asList(groupIds)), null, op, true)
                .getStatusMessage(78, true, MESSAGES);
    }

    @Test
    public void eachOperationHasItsStatusLineAndOneGroupIsASingleGroup() {
        assertEquals("selectionDocsInGroupUnionMode 78", status(Operation.UNION, 2, 1));
        assertEquals("selectionDocsInGroupIntersectionMode 78", status(Operation.INTERSECTION, 2, 1));
        assertEquals("selectionDocsInGroupDifferenceMode 78", status(Operation.DIFFERENCE, 2, 1));
        for (Operation op : Operation.values()) {
            assertEquals("selectionDocsInGroupSingleMode 78", status(op, 2));
        }
    }
}
