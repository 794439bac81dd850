/*
 * Tests ViewportAndSelectionPlace, which reads a "vp-sel" PlaceRequest. A viewport from the
 * request is not fired until a MapOpenedEvent arrives on the bus. It then goes out as a
 * RequestViewportEvent marked as coming from history. prepareRequest writes the time slice id and
 * ranges into the token, and handleRequest reads them and the sort order back into the shared
 * QueryOptions holder, marking the result as from history.
 */
package com.selririx.themescape.client.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.web.bindery.event.shared.SimpleEventBus;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.RequestViewportEvent;
import com.selririx.themescape.client.event.RequestViewportHandler;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.TimeSliceSelection;
import com.selririx.themescape.shared.rpc.OpenMapResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The "vp-sel" history token read back into the viewport and the query options.
 */
public class ViewportAndSelectionPlaceTest {

    private final SimpleEventBus bus = new SimpleEventBus();
    private final HasValueAdapter<QueryOptions> options = new HasValueAdapter<QueryOptions>(new QueryOptions());
    /**
     * Built with the shared bus and options holder; its second argument is null.
     */
    private final ViewportAndSelectionPlace place = new ViewportAndSelectionPlace(bus, null, options);
    private final List<RequestViewportEvent> requested = new ArrayList<RequestViewportEvent>();

    {
        // The instance initializer runs after the field initializers above, so bus and requested
        // already exist when the handler is added.
        bus.addHandler(RequestViewportEvent.TYPE, new RequestViewportHandler() {
            @Override
            public void onRequestViewport(RequestViewportEvent event) {
                requested.add(event);
            }
        });
    }

    private void openMap() {
        // These extents become the viewport used when the token has no usable coordinates.
        OpenMapResult result = new OpenMapResult("demo");
        result.setExtents(new CoordBox(0, 0, 65535, 65535));
        bus.fireEvent(new MapOpenedEvent(result));
    }

    @Test
    public void theViewportOfTheStartingUrlIsRequestedOnceTheMapHasOpened() {
        place.handleRequest(new PlaceRequest("vp-sel").with("x", "100").with("y", "200").with("w", "3000").with("h", "4000"));
        // No map is open yet, so the viewport is held and nothing is fired.
        assertTrue(requested.isEmpty());

        // Opening the map fires the held viewport.
        openMap();
        assertEquals(1, requested.size());
        assertEquals(new CoordBox(100, 200, 3000, 4000), requested.get(0).getViewportWindow());
        assertTrue(requested.get(0).isHistoryOriginated());

        // the same state again (Back to an equal token) requests nothing; a bad number means the full map
        place.handleRequest(new PlaceRequest("vp-sel").with("x", "100").with("y", "200").with("w", "3000").with("h", "4000"));
        assertEquals(1, requested.size());
        // An x of "1e3" with no y, w or h gives the map's full extents as the viewport.
        place.handleRequest(new PlaceRequest("vp-sel").with("x", "1e3"));
        assertEquals(new CoordBox(0, 0, 65535, 65535), requested.get(1).getViewportWindow());
    }

    @Test
    public void sliceAndSortWrittenToTheTokenAreReadBack() {
        // Slice id 3 with two yearly ranges, listed in order.
        QueryOptions chosen = new QueryOptions(QueryOptions.SortOrder.DATE_ORDER_ASCENDING);
        chosen.setTimeSliceSelection(new TimeSliceSelection(3,
                new DateRange[] {new DateRange("20050101-20051231"), new DateRange("20070101-20071231")}));
        options.setValue(chosen);
        // The token carries tsid as the slice id and dr as the ranges joined by commas, in their
        // order.
        PlaceRequest token = place.prepareRequest(new PlaceRequest("vp-sel"));
        assertEquals("3", token.getParameter("tsid", null));
        assertEquals("20050101-20051231,20070101-20071231", token.getParameter("dr", null));

        // The options are reset first, so the checks below can only pass if the values are read
        // from the token.
        options.setValue(new QueryOptions());
        place.handleRequest(token);
        assertEquals(QueryOptions.SortOrder.DATE_ORDER_ASCENDING, options.getValue().getSortOrder());
        assertEquals(chosen.getTimeSliceSelection(), options.getValue().getTimeSliceSelection());
        // Options read from a token are flagged with isFromHistory.
        assertTrue(options.getValue().isFromHistory());

        // without them, Back returns to no slice and the sampling order
        place.handleRequest(new PlaceRequest("vp-sel"));
        assertEquals(null, options.getValue().getTimeSliceSelection());
        assertEquals(QueryOptions.SortOrder.SAMPLING_ORDER, options.getValue().getSortOrder());
    }
}
