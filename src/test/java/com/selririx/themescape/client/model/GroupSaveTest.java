/*
 * Tests WritableCollection.save with a DispatchAsync that answers every action at once with a
 * FetchObjectsResult holding answer[0]. Because the callback runs before save returns, the test
 * can check the backing list and getById straight away. The answer for an existing id replaces
 * that row in place. The answer for a group sent with id 0 comes back with id 3 and is appended at
 * the end.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;

import net.customware.gwt.dispatch.client.DispatchAsync;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

/**
 * A saved group comes back from the server as a new instance, which takes the row of the
 * group it replaces in the grid's list.
 */
public class GroupSaveTest {

    private static GroupDTO group(int id, String name) {
        GroupDTO group = new GroupDTO();
        group.setId(id);
        group.setName(name);
        return group;
    }

    @Test
    public void aSavedGroupReplacesItsRowAndANewOneIsAppended() {
        // A one-element array lets the anonymous dispatcher read the answer the test sets just
        // before each save.
        final GroupDTO[] answer = new GroupDTO[1];
        DispatchAsync server = new DispatchAsync() {
            @Override
            @SuppressWarnings("unchecked")
            public <A extends Action<R>, R extends Result> void execute(A action, AsyncCallback<R> callback) {
                // The action is not inspected, so every save gets whatever group answer[0] holds
                // at that moment.
                callback.onSuccess((R) new FetchObjectsResult<GroupDTO>(answer[0]));
            }
        };
        WritableCollection<GroupDTO> groups = new WritableCollection<GroupDTO>(server, new SimpleEventBus(),
                GroupDTO.class);
        List<GroupDTO> rows = new ArrayList<GroupDTO>();
        // The collection writes into this list, so its size and the order of its rows can be
        // checked directly.
        groups.setBackingList(rows);
        groups.add(group(1, "Coral reefs"), false);
        groups.add(group(2, "Learning"), false);
        final List<GroupDTO> handed = new ArrayList<GroupDTO>();
        // Gathers the results passed to onResult. Any failure is rethrown as an AssertionError, so
        // it fails the test.
        QueryHandler<GroupDTO> handler = new QueryHandler<GroupDTO>() {
            public void onResult(List<GroupDTO> results) {
                handed.addAll(results);
            }

            public void onFailure(Throwable e) {
                throw new AssertionError(e);
            }

            public boolean isCancelled() {
                return false;
            }
        };

        // A different instance with the same id 1 but a new name, so assertSame shows the server's
        // object, and not the edited one, took row 0.
        answer[0] = group(1, "Reefs");
        groups.save(groups.getById(1), null, handler);
        assertEquals(2, rows.size());
        assertSame(answer[0], rows.get(0));
        assertSame(answer[0], groups.getById(1));

        answer[0] = group(3, "New Group");
        // A group sent with id 0 comes back as id 3. Because no row holds id 3, it is appended,
        // making row index 2.
        groups.save(group(0, "New Group"), null, handler);
        assertEquals(3, rows.size());
        assertSame(answer[0], rows.get(2));
        // The handler receives one group per save, two in all.
        assertEquals(2, handed.size());
    }
}
