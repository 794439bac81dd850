/*
 * Tests how ContentItemSelectionModel.select fills its memory of the last selection for each mode
 * from the one selection it is given. A circle centred on a document fills the LINKS and CLUMP
 * slots. A circle centred on a point empties the document-based slots. A clump fills the CIRCLE,
 * LINKS and DOCUMENT slots with circles on the same number. Each select also sets the current
 * mode, which a null selection clears.
 */
package com.selririx.themescape.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.web.bindery.event.shared.SimpleEventBus;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.CircleSelection.SelectionType;
import com.selririx.themescape.client.selection.ClumpSelection;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The selections remembered per mode, which the Circle, Links and clump modes and Reset pick up.
 */
public class ContentItemSelectionModelTest {

    private final SimpleEventBus bus = new SimpleEventBus();
    /**
     * Only the event bus and a query-options holder are passed in, and the other three arguments
     * are null.
     */
    private final ContentItemSelectionModel model = new ContentItemSelectionModel(bus, null,
            new HasValueAdapter<QueryOptions>(new QueryOptions()), null, null);
    /**
     * The same four-item RemoteSet is passed as the result set on every select. The
     * DocSelectionEvent handler gets it back through getItems.
     */
    private final RemoteSet<ContentItemDTO> items = new RemoteSet<ContentItemDTO>("r", 4, true);

    @Test
    public void aDocumentCircleRemembersItsClumpAndTheOtherCircleType() {
        final List<RemoteSet<ContentItemDTO>> fired = new ArrayList<RemoteSet<ContentItemDTO>>();
        // Collects the items of each DocSelectionEvent, so the test can count how many events one
        // select fires.
        bus.addHandler(DocSelectionEvent.TYPE, new DocSelectionHandler() {
            @Override
            public void onDocSelection(DocSelectionEvent event) {
                fired.add(event.getItems());
            }
        });
        // The first argument is the document number that byDoc in SelectionPlaceTest writes as
        // "doc". The LINKS slot gets the same centre and radius 3000 with only the type switched.
        model.select(new CircleSelection(7, 3000, SelectionType.CIRCLE), items, null, null, false);
        assertEquals(new CircleSelection(7, 3000, SelectionType.LINKS), model.getLastSelectionByMode(SelectionMode.LINKS));
        assertEquals(new ClumpSelection(7), model.getLastSelectionByMode(SelectionMode.CLUMP));
        assertEquals(SelectionMode.CIRCLE, model.getCurrentMode());
        // A single select fires exactly one DocSelectionEvent.
        assertEquals(1, fired.size());

        // A CENTER circle with radius 0 puts the model in DOCUMENT mode and empties the CLUMP slot
        // that the previous circle on document 7 filled.
        model.select(new CircleSelection(7, 0, SelectionType.CENTER), items, null, null, false);
        assertNull(model.getLastSelectionByMode(SelectionMode.CLUMP));
        assertEquals(SelectionMode.DOCUMENT, model.getCurrentMode());
    }

    @Test
    public void aPointCircleForgetsTheDocumentModesAndAClumpDerivesThem() {
        model.select(new ClumpSelection(7), items, null, null, false);
        // A LINKS circle on the point (100, 200) is remembered in the CIRCLE slot with its type
        // changed to CIRCLE. Because it has no document, the CLUMP and DOCUMENT slots are emptied.
        model.select(new CircleSelection(100, 200, 3000, SelectionType.LINKS), items, null, null, false);
        assertEquals(new CircleSelection(100, 200, 3000, SelectionType.CIRCLE), model.getLastSelectionByMode(SelectionMode.CIRCLE));
        assertNull(model.getLastSelectionByMode(SelectionMode.CLUMP));
        assertNull(model.getLastSelectionByMode(SelectionMode.DOCUMENT));

        // Clump 9 yields a CIRCLE and a LINKS circle on 9 with radius 3000, the radius the
        // previous circle had, and a CENTER circle with radius 0 for DOCUMENT.
        model.select(new ClumpSelection(9), items, null, null, false);
        assertEquals(new CircleSelection(9, 3000, SelectionType.CIRCLE), model.getLastSelectionByMode(SelectionMode.CIRCLE));
        assertEquals(new CircleSelection(9, 3000, SelectionType.LINKS), model.getLastSelectionByMode(SelectionMode.LINKS));
        assertEquals(new CircleSelection(9, 0, SelectionType.CENTER), model.getLastSelectionByMode(SelectionMode.DOCUMENT));

        // A null selection clears the current mode and the circle slots, but the CLUMP slot still
        // holds clump 9.
        model.select(null, items, null, null, false);
        assertNull(model.getCurrentMode());
        assertNull(model.getLastSelectionByMode(SelectionMode.CIRCLE));
        assertNull(model.getLastSelectionByMode(SelectionMode.LINKS));
        assertEquals(new ClumpSelection(9), model.getLastSelectionByMode(SelectionMode.CLUMP));
    }
}
