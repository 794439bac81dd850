/*
 * Keeps the history token in step with the map view. handleRequest turns the x, y, w, h, tsid, dr,
 * sort and mode parameters of a "vp-sel" request into a requested viewport, new query options and
 * a selection change. prepareRequest writes the current state back as those same parameters. The
 * current viewport and selection are tracked from bus events, and the query options live in a
 * shared HasValue. Viewport and selection parameters need the map extents, so until the first
 * MapOpenedEvent they wait in the stored request and are applied from onMapOpened.
 */
package com.selririx.themescape.client.place;

import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.proxy.Place;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ChangeViewportHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.RequestViewportEvent;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionFactory;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.TimeSliceSelection;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@Singleton
public class ViewportAndSelectionPlace implements Place, ChangeViewportHandler, DocSelectionHandler, ChangeSelectionHandler, MapOpenedEventHandler {
	
	private static Logger logger = Logger.getLogger(ViewportAndSelectionPlace.class.getName());
	
	private final EventBus eventBus;
	
	/**
	 * A new factory is obtained from the provider each time a selection is parsed.
	 */
	private final Provider<SelectionFactory> selelectionFactory;
	
	private final HasValue<QueryOptions> queryOptions;
	
	/**
	 * extents is the whole map from the latest MapOpenedEvent and stays null until one arrives;
	 * visibleArea is the last viewport seen, whether from events or from a parsed request.
	 */
	private CoordBox extents, visibleArea;
	
	private Selection selection;
	
	/**
	 * The last request handled; its viewport is applied once the map has opened.
	 */
	private PlaceRequest request;
	
	@Inject
	public ViewportAndSelectionPlace (EventBus eventBus, Provider<SelectionFactory> selelectionFactory, HasValue<QueryOptions> queryOptions) {
		this.eventBus = eventBus;
		this.selelectionFactory = selelectionFactory;
		this.queryOptions = queryOptions;
		
		eventBus.addHandler(ChangeViewportEvent.TYPE, this);
		eventBus.addHandler(DocSelectionEvent.TYPE, this);
		eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
		eventBus.addHandler(MapOpenedEvent.TYPE, this);
	}

	public void handleRequest(PlaceRequest request) {
		logger.fine("Handling place request start");
		this.request = request;
		
		parseViewportParams(request);
		
		// A change in query options forces the selection event to fire again even when the
		// selection itself is equal.
		boolean changed = parserQueryOptionsParams(request);
		
		// Like the viewport, the selection waits for onMapOpened: its layers need the opened map.
		if (extents != null) {
			parseSelectionParams(request, changed);
		}
		
		logger.fine("Handling place request done");
	}

	/**
	 * Before any map is opened, extents is null and viewport parameters wait for onMapOpened.
	 */
	private void parseViewportParams(PlaceRequest request) {
		// viewport params are only applied once the map has been opened
		if (extents != null) {
			// parse and apply viewport properties
			CoordBox target; 
			try {
				// Missing parameters default to the rounded extents: with extents (0, 0, 800, 600)
				// and only x=100 given, target is (100, 0, 800, 600). Any unparsable value drops
				// the whole target back to the extents.
				int x = Integer.parseInt(request.getParameter("x", "" + Math.round(extents.getX())));
				int y = Integer.parseInt(request.getParameter("y", "" + Math.round(extents.getY())));
				int w = Integer.parseInt(request.getParameter("w", "" + Math.round(extents.getWidth())));
				int h = Integer.parseInt(request.getParameter("h", "" + Math.round(extents.getHeight())));
				target = new CoordBox(x, y, w, h);
			} catch (NumberFormatException ex) {
				target = new CoordBox(extents);
			}
			
			// Only a differing viewport is requested, so replaying the current token does not move
			// the view again.
			if (visibleArea == null || !target.equals(visibleArea)) {
				visibleArea = target;
				eventBus.fireEvent(
					new RequestViewportEvent(target, true)
				);
			}						
		}
	}
	
	private boolean parserQueryOptionsParams(PlaceRequest request) {
		// parse query options details and set
		TimeSliceSelection timeSliceSelection = null;
		if (request.getParameter("tsid", null) != null) {
			int tsid = Integer.parseInt(request.getParameter("tsid", null));
			// Without dr, or with dr=none, no time slice is set even when tsid is present.
			String dateRangeList = request.getParameter("dr", "none");
			if (!"none".equals(dateRangeList)) {
				String[] tokens = dateRangeList.split(",");
				DateRange[] ranges = new DateRange[tokens.length];
				for(int i=0; i < tokens.length; i++) {
					ranges[i] = new DateRange(tokens[i]);
				}
				timeSliceSelection = new TimeSliceSelection(tsid, ranges);
			}						
		}		
		// Sort and time slice always come from the request, so leaving them out resets sort to
		// SAMPLING_ORDER and clears the time slice.
		QueryOptions.SortOrder sort = QueryOptions.SortOrder.valueOf(request.getParameter("sort", QueryOptions.SortOrder.SAMPLING_ORDER.name()));

		QueryOptions options = new QueryOptions(queryOptions.getValue(), true, false);
		options.setSortOrder(sort);
		options.setTimeSliceSelection(timeSliceSelection);
		
		// Set with events fired only when the result differs from the current options; the return
		// value tells handleRequest whether that happened.
		if (!options.equals(queryOptions.getValue())) {
			queryOptions.setValue(options, true);
			return true;
		}	
		return false;
	}
	
	private void parseSelectionParams(PlaceRequest request, boolean forceSelectionChange) {
		// parse selection object
		if (request.getParameter("mode", null) != null) {
			SelectionMode mode = SelectionMode.valueOf(request.getParameter("mode", null));
			Selection newSelection = selelectionFactory.get().createFromPlace(mode, request);
						
			// Forced on the first map opening and after a query options change; otherwise an equal
			// selection fires nothing.
			if (forceSelectionChange || selection == null || !newSelection.equals(selection)) {
				selection = newSelection;
				eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.HISTORY));
			}
		} else if (selection != null) {
			// No mode parameter clears an existing selection and announces the null selection to
			// listeners.
			selection = null;	
			eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.HISTORY));
		}
	}

	/**
	 * Each with call yields the extended request, so it is reassigned at every step. Parameters at
	 * their defaults, such as SAMPLING_ORDER or a null time slice, are left out.
	 */
	public PlaceRequest prepareRequest(PlaceRequest request) {
		logger.fine("Preparing place request start");
		
		// set timeslice selection properties
		TimeSliceSelection sel = queryOptions.getValue().getTimeSliceSelection();
		if (sel != null) {
			request = request.with("tsid", sel.getTimeSliceId() + "");
			StringBuilder sb = new StringBuilder();
			for (DateRange range : sel.getSlices()) {
				// Ranges are joined with commas, so two ranges a and b give dr=a,b, the form that
				// parserQueryOptionsParams splits back apart.
				if (sb.length() != 0) sb.append(",");
				sb.append(range.toString());
			}
			request = request.with("dr", sb.toString());
		}
		
		// set sort order
		if (queryOptions.getValue().getSortOrder() != QueryOptions.SortOrder.SAMPLING_ORDER) {
			request = request.with("sort", queryOptions.getValue().getSortOrder().name());
		}
		
		// set selection parameters
		if (selection != null) {
			Map<String, String> params = new HashMap<String, String>();
			selection.toPlace(params);				
			
			request = request.with("mode", selection.getMode().name());
			for(Map.Entry<String, String> entry : params.entrySet()) {
				request = request.with(entry.getKey(), entry.getValue());
			}			
		}
		
		// set viewport visible area
		if (visibleArea != null) {
			// Rounded to whole numbers so that parseViewportParams can read them back with
			// Integer.parseInt.
			request = request
					.with("x", Math.round(visibleArea.getX()) + "")
					.with("y", Math.round(visibleArea.getY()) + "")
					.with("w", Math.round(visibleArea.getWidth()) + "")
					.with("h", Math.round(visibleArea.getHeight()) + "");
		}
		
		logger.fine("Preparing place request done");
		return request;
	}
	
	/**
	 * The viewport and selection fields follow these events so that prepareRequest writes the
	 * latest state.
	 */
	@Override
	public void onChangeViewport(ChangeViewportEvent event) {
		visibleArea = event.getVisibleArea();
	}
	
	@Override
	public void onDocSelection(DocSelectionEvent event) {
		selection = event.getSelection();
	}	
	
	@Override
	public void onChangeSelection(ChangeSelectionEvent event) {
		selection = event.getSelection();
		
	}
	
	// this place is never revealed directly
	@Override
	public boolean canReveal() {
		return false;
	}	

	@Override
	public String getNameToken() {
		return "vp-sel";
	}

	@Override
	public boolean matchesRequest(PlaceRequest request) {
		return getNameToken().equals(request.getNameToken());
	}

	@Override
	public void onMapOpened(MapOpenedEvent event) {
		// Once set, viewport parameters are applied, first those of the request that revealed
		// the place, then its selection, which was deferred while no map was open.
		boolean deferred = extents == null;
		extents = event.getResult().getExtents();
		if (request != null) {
			parseViewportParams(request);
			// deferred is true only on the first opening; later openings reapply the stored
			// viewport against the new extents but leave the selection alone.
			if (deferred) {
				parseSelectionParams(request, true);
			}
		}
	}

}
