/*
 * Lets a flat grid of time slices act as a one-level tree, expanding one parent row into generated
 * child slices and collapsing it again. Children come from slicing the parent's date range with a
 * slicer from the AutoSlicerFactory. They are cached in parentChildMap and inserted into the
 * ListDataProvider's list right after the parent row, and their document counts arrive later from
 * an asynchronous dispatch. Only one parent is expanded at a time: expandedTimeSlice and the
 * expandedItem value track it, and both expand methods collapse the previous parent first.
 * Collapsing outside the publish flow drops the cached children, so the next expand builds them
 * again.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRange;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRangeResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

public class TimeSliceTreeManager {
    private static final Logger logger = Logger
            .getLogger(TimeSliceTreeManager.class.getName());
    private final AutoSlicerFactory slicerFactory;
    private final DispatchAsync dispatcher;
    private final DTOCollection<TimeSliceDTO> timeSlices;
    /**
     * Raw HasValue, so expand methods cast through Object to set a typed value.
     */
    private HasValue expandedItem = new HasValueAdapter<TimeSliceDTO>();
    private TimeSliceDTO expandedTimeSlice = null;
    private final EventBus eventBus;
    private boolean firstExpand = true;
    private int expandCount = 0;
    /**
     * A TreeMap with no comparator, so keys are found with TimeSliceDTO's compareTo rather than
     * equals.
     */
    private final SortedMap<TimeSliceDTO, List<TimeSliceDTO>> parentChildMap = new TreeMap<TimeSliceDTO, List<TimeSliceDTO>>();
    private final ChildIdGenerator idgen;

    @Inject
    public TimeSliceTreeManager(DTOCollection<TimeSliceDTO> timeSlices,
            AutoSlicerFactory slicerFactory, DispatchAsync dispatcher,
            EventBus eventBus, ChildIdGenerator idgen) {
        this.eventBus = eventBus;
        this.slicerFactory = slicerFactory;
        this.dispatcher = dispatcher;
        this.timeSlices = timeSlices;
        this.idgen = idgen;
    }

    public HasValue getExpandedItem() {
        return expandedItem;
    }

    public TimeSliceDTO getExpandedTimeSlice() {
        return expandedTimeSlice;
    }

    /*
     * Returns the children stored for a parent, or an empty list if none are
     * stored.
     */
    public List<TimeSliceDTO> getChildren(TimeSliceDTO parent) {
        // The empty list is new and is not stored, so adding to it does not register any children;
        // this method never returns null.
        if (parentChildMap.get(parent) == null) {
            return new LinkedList<TimeSliceDTO>();
        }
        return parentChildMap.get(parent);
    }

    public void setChildren(TimeSliceDTO parent, List<TimeSliceDTO> children) {
        // add the parent object to the children here.
        for (int i = 0; i < children.size(); i++) {
            // The list is stored as given, so later changes by the caller show up in the map.
            children.get(i).setParent(parent);
        }
        parentChildMap.put(parent, children);
    }

    public void setChildrenPublishedFlag(TimeSliceDTO parent, boolean published) {
        List<TimeSliceDTO> children = parentChildMap.get(parent);
        if (children != null) {
            for (TimeSliceDTO child : children) {
                child.setPublished(published);
            }
        }
    }

    public void setChildPublishedFlag(TimeSliceDTO parentDTO,
            TimeSliceDTO childDTO, boolean published) {
        List<TimeSliceDTO> children = parentChildMap.get(parentDTO);
        if (children != null) {
            for (TimeSliceDTO child : children) {
                // Compares by identity, so only that exact object is updated and an equal copy is
                // not.
                if (childDTO == child) {
                    child.setPublished(published);
                }
            }
        }
    }

    public void setParentPublishedFlag(TimeSliceDTO parent, boolean published) {
        // Updates the parent as held by the collection, looked up by id, and then the parent's
        // cached children.
        timeSlices.getById(parent.getId()).setPublished(published);
        setChildrenPublishedFlag(parent, published);
    }

    public List<Integer> getChildrenIds(TimeSliceDTO parent) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (getChildren(parent) == null) {
            return list;
        }
        for (int i = 0; i < getChildren(parent).size(); i++) {
            list.add(getChildren(parent).get(i).getId());
        }
        return list;
    }

    public void removeChildren(TimeSliceDTO parent, List<TimeSliceDTO> children) {
        // The parent must have an entry in the map; otherwise get returns null and this line
        // throws NullPointerException, as does removeChild.
        parentChildMap.get(parent).removeAll(children);
    }

    public void removeChild(TimeSliceDTO parent, TimeSliceDTO child) {
        parentChildMap.get(parent).remove(child);
    }

    public void removeParent(TimeSliceDTO parent) {
        parentChildMap.remove(parent);
    }

    public void setExpandedTimeSlice(TimeSliceDTO obj) {
        this.expandedTimeSlice = obj;
    }

    /**
     * Finds the row and the item by id; the publish flow reuses cached children without generating
     * them, while the other flow may generate them.
     */
    public void expandItemById(int id,
            final ListDataProvider<TimeSliceDTO> dataProvider,
            boolean publishedFlow, boolean published,
            boolean tablePresenterFlow) {
        TimeSliceDTO item = timeSlices.getById(id);
        int row = findRowById(id, dataProvider);
        if (publishedFlow) {
            expandItemPublish(row, item, dataProvider, publishedFlow, published);
        } else {
            expandItem(row, item, dataProvider, tablePresenterFlow, published);
        }
    }

    public void expandItem(final int row, final TimeSliceDTO item,
            final ListDataProvider<TimeSliceDTO> dataProvider,
            boolean pubilshedTableFlow, boolean published) {
        // A zero interval means nothing to slice, so the method returns before collapsing and any
        // current expansion stays open.
        if (item.getIntervalMonths() == 0) {
            return;
        }
        // only allow 1 slice level to be expanded at a time.
        collapseExpandedItem(dataProvider, false);
        // Children are generated only when none are cached; the collapse just above drops the
        // cache, so re-expanding the same parent builds them again.
        if ((getChildren(item) == null) || getChildren(item).isEmpty()) {
            ChildIdGenerator idgen = this.idgen;
            final DateRangeSlicer slicer = slicerFactory.create(
                    item.getIntervalMonths(), item.getSpanMonths());
            Map<String, DateRange> subranges = slicer.slice(item
                    .getDateRange());

            int[] publishedChildren = item.getPublishedChildrenIds();
            LinkedList<Integer> publishedCompositeKeys = new LinkedList<Integer>();
            for (int i = 0; i < publishedChildren.length; i++) {
                publishedCompositeKeys.addLast(publishedChildren[i]);
            }

            // Each subrange takes the next child number starting at 1, and the success callback
            // reads that child's count at counts[number - 1]; for example, the third entry's count
            // is read from counts[2].
            short id = 1;
            final List<TimeSliceDTO> slices = new ArrayList<TimeSliceDTO>();
            for (Map.Entry<String, DateRange> entry : subranges.entrySet()) {
                TimeSliceDTO slice = new TimeSliceDTO();

                DateRange range = entry.getValue();
                slice.setRangeId(-range.packDateless());
                slice.setId(-idgen.getCompoundId((short) item.getId(), id++));
                slice.setName(entry.getKey());
                slice.setParent(item);
                // -1 marks a count that is not yet known; it stays -1 until the reply fills it,
                // and stays -1 if the request fails.
                slice.setDocCount(-1);
                slice.setDateRange(range);

                // The published keys are compared against the negated
                // child id.
                if ((!publishedCompositeKeys.contains(-slice.getId()))
                        && (item.getId() != 0)) {
                    // A parent with id 0 never takes this branch, so all of its children count as
                    // published.
                    slice.setPublished(false);
                } else {
                    slice.setPublished(true);
                }

                // In the published-table flow, unpublished children are left out, but the child
                // number has already been used, so the kept numbers can have gaps.
                if (pubilshedTableFlow) {
                    if (slice.isPublished()) {
                        slices.add(slice);
                    }
                } else {
                    slices.add(slice);
                }
            }
            // Cached before the request, so the callback and any later collapse use the same list
            // objects.
            setChildren(item, slices);

            // The request covers every subrange, including children left out above, in the same
            // iteration order that assigned the child numbers, so count k - 1 belongs to child k.
            DateRange[] ranges = new DateRange[subranges.size()];
            subranges.values().toArray(ranges);

            dispatcher
                    .execute(new QueryDocCountForDateRange(ranges),
                            new AsyncCallback<QueryDocCountForDateRangeResult>() {
                                @Override
                                public void onFailure(Throwable caught) {
                                    // The failure is reported on the event bus, and the counts are
                                    // left unchanged.
                                    eventBus.fireEvent(new ServerErrorEvent(
                                            caught));
                                }

                                @Override
                                public void onSuccess(
                                        QueryDocCountForDateRangeResult result) {
                                    int[] counts = result.getCounts();
                                    for (int i = 0; i < slices.size(); i++) {
                                        // counts are indexed by the child part
                                        // of the compound id
                                        int childIdFromKey = idgen
                                                .getChildId(-slices.get(i)
                                                        .getId());
                                        slices.get(i).setDocCount(
                                                counts[childIdFromKey - 1]);
                                    }
                                    // need to refresh the data grid to have it
                                    // rerendered
                                    dataProvider.refresh();
                                }
                            });
        }
        // The parent's row is searched again because the collapse may have removed rows above it;
        // if the parent is missing, -1 + 1 inserts the children at index 0.
        dataProvider.getList().addAll(
                findRowById(item.getId(), dataProvider) + 1, getChildren(item));

        // The double cast through Object lets the raw field take a typed value.
        expandedTimeSlice = item;
        ((HasValue<TimeSliceDTO>) ((Object) getExpandedItem()))
                .setValue(expandedTimeSlice);

        // Pushes the list changes to the attached displays.
        dataProvider.refresh();
    }

    public void expandItemPublish(final int row, final TimeSliceDTO item,
            final ListDataProvider<TimeSliceDTO> dataProvider,
            boolean publishedFlow, boolean published) {
        // In the publish flow the collapse keeps the cache, and nothing is generated here, so a
        // parent with no cached children inserts an empty list.
        collapseExpandedItem(dataProvider, publishedFlow);
        dataProvider.getList().addAll(
                findRowById(item.getId(), dataProvider) + 1, getChildren(item));
        expandedTimeSlice = item;
        ((HasValue<TimeSliceDTO>) ((Object) getExpandedItem()))
                .setValue(expandedTimeSlice);
        dataProvider.refresh();
    }

    public void collapseExpandedItem(
            ListDataProvider<TimeSliceDTO> dataProvider, boolean publishFlow) {
        if (expandedTimeSlice != null) {
            // The children are assumed to fill the rows right after the parent; for example, a
            // parent at row 4 with 3 children clears indices 5 to 7, which needs a list of at
            // least 8.
            int row = findRowById(expandedTimeSlice.getId(), dataProvider);
            int childCount = getChildren(expandedTimeSlice).size();
            if (row + 1 + childCount <= dataProvider.getList().size()) {
                dataProvider.getList()
                        .subList(row + 1, row + 1 + childCount).clear();
            } else {
                // When the rows don't fit, nothing is removed and only a log entry is written, but
                // the expansion state below is still reset.
                logger.log(Level.INFO, "ERROR collapse row + 1=" + (row + 1)
                        + " + childcount=" + childCount + " array size= "
                        + dataProvider.getList().size());
            }
            if (!publishFlow) {
                removeParent(expandedTimeSlice);
            }
            expandedTimeSlice = null;
            // Sets the shared expanded value to null so that it matches the collapsed state.
            expandedItem.setValue(expandedTimeSlice);
            dataProvider.refresh();
        }
    }

    /**
     * A linear scan that returns the first row with a matching id, or -1 if none matches.
     */
    public int findRowById(int id, ListDataProvider<TimeSliceDTO> dataProvider) {
        int index = 0;
        for (TimeSliceDTO slice : dataProvider.getList()) {
            if (slice.getId() == id) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
