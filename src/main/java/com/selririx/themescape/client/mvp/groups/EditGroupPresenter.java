/*
 * Drives the dialog that edits or creates a document group, bound to a view that shows the group's
 * fields and a paged table of its items. On reveal it takes the current group from the group
 * collection and builds the group's item set from the current content selection; selection groups
 * have that set truncated on the server first. The table pages through the active set (the group
 * items, or their intersection with a title-prefix query) with cursor fetches, and cursorHistory
 * caches the start key for each row index. Removing rows subtracts them from the set on the
 * server. OK validates the input, reruns a changed search query or replays removals on a refreshed
 * expired set, then saves and selects the saved group. All state is shared by the async callbacks
 * and is reset on every reveal.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.Range;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.mvp.common.AlertBoxPresenter;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CursorInfo;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.GroupDTO.GroupType;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.ExplicitQuery;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;
import com.selririx.themescape.shared.rpc.TruncateSet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Bound as a singleton, so one instance and its fields serve every opening of the dialog, which is
 * why onReveal resets them all.
 */
@Singleton
public class EditGroupPresenter extends
        PresenterWidget<EditGroupDisplay<DocumentDTO>> {

    private static Logger logger = Logger.getLogger(EditGroupPresenter.class.getName());
    private final DTOCollection<GroupDTO> groups;
    private final DTOCollection<DocumentDTO> documents;
    private final ContentItemSelectionModel contentItemSelectionModel;
    private final UIMessages messages;
    private final DateTimeFormat objectTimeFormat;
    private final DispatchAsync dispatcher;
    private final GroupTableDisplay<GroupDTO> groupsDisplays;
    /**
     * Rows per table page; each time the table resets to the top, its visible range is 0 to this
     * length.
     */
    private final int groupItemsPageSize;
    /**
     * Limit handed to TruncateSet for selection groups; onReveal also shows the count at once only
     * when the selection is exact and no larger than this.
     */
    private final int groupSizeLimit;
    /**
     * Group being edited, read from groups.getCurrent() on reveal. A negative id marks a group
     * that is not stored yet: Cancel removes it from the collection, and saveGroup sends id 0 in
     * its place.
     */
    private GroupDTO group;
    /**
     * Cursor info from the last fetch, attached to the set before the next fetch so the server can
     * continue from it.
     */
    private CursorInfo cursorInfo;
    /**
     * Current members of the group; replaced after truncation, after removals and after a rerun
     * search query, and it is the set that saveGroup stores.
     */
    private RemoteSet groupItems;
    /**
     * Intersection of groupItems with the current prefix result, or null when no filter is active;
     * while non-null, paging reads from it instead of groupItems.
     */
    private RemoteSet filteredItems;
    /**
     * Prefix query results keyed by prefix, so returning to a prefix used earlier only redoes the
     * intersection; cleared on each reveal.
     */
    private Map<String, RemoteSet> prefixItems = new HashMap<String, RemoteSet>();
    /**
     * Last trimmed filter text acted on. maybeFilter skips repeats by comparing against it, and
     * the prefix query callback uses it to detect that the user typed something else meanwhile.
     */
    private String lastPrefix = "";
    /**
     * True while a prefix query or a truncation is in flight; maybeFilter does not start a new
     * filter while it is set.
     */
    private boolean itemsLoading = false;
    private BaseDisplay progressDisplay;
    /**
     * Set for the whole save and cleared on every path that refuses or fails the save, and on
     * reveal.
     */
    private boolean saving = false;
    /**
     * Maps a row index to the server cursor key that starts there, for the set currently paged.
     * Keys belong to one set, so the map is cleared whenever the filter or the set changes.
     */
    private SortedMap<Integer, String> cursorHistory = new TreeMap<Integer, String>();
    /**
     * Ids the user removed since the dialog opened, kept in ascending order so they can be
     * subtracted again from a refreshed selection when the set has expired before saving.
     */
    private SortedSet<Integer> removedIds = new TreeSet<Integer>();
    /**
     * Row selection in the item table; it is cleared on each page change and enables the Remove
     * button while it is non-empty.
     */
    private MultiSelectionModel<DocumentDTO> selectionModel = new MultiSelectionModel<DocumentDTO>();

    private final AlertBoxPresenter alertBoxPresenter;
    private final Resources res;
    /**
     * Longest query text OK accepts; a longer one is refused with an alert.
     */
    private final int SEARCH_QUERY_LIMIT=1000;

    /**
     * Only stores the injected collaborators; handlers are wired in onBind, and per-dialog state
     * is filled in onReveal.
     */
    @Inject
    public EditGroupPresenter(
            final UIMessages messages,
            final EditGroupDisplay<DocumentDTO> display,
            final BaseDisplay progressDisplay,
            final GroupTableDisplay<GroupDTO> groupsDisplays,
            final DTOCollection<DocumentDTO> documents,
            final EventBus eventBus,
            final DTOCollection<GroupDTO> groups,
            final ContentItemSelectionModel contentItemSelectionModel,
            final DispatchAsync dispatcher,
            final @Named("gips") int groupItemsPageSize,
            final @Named("grpsl") int groupSizeLimit,
            final AlertBoxPresenter alertBoxPresenter,
            final Resources res,
            final @Named("ObjectTimeFormat") DateTimeFormat objectTimeFormat) {
        super(eventBus, display);
        this.groups = groups;
        this.groupsDisplays = groupsDisplays;
        this.documents = documents;
        this.messages = messages;
        this.objectTimeFormat = objectTimeFormat;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.dispatcher = dispatcher;
        this.groupItemsPageSize = groupItemsPageSize;
        this.groupSizeLimit = groupSizeLimit;
        this.progressDisplay = progressDisplay;
        this.alertBoxPresenter = alertBoxPresenter;
        this.res = res;
    }

    /**
     * Maps a group type to its localized label for the type field; a type with no case here gets
     * an empty label.
     */
    private String resolveGroupType(GroupType type) {
        switch (type) {
            case TOPIC:
                return messages.commonTopicGroup();
            case SELECTION:
                return messages.commonSelectionGroup();
            case SEARCH:
                return messages.commonSearchGroup();
        }
        return "";
    }

    /**
     * Decides whether OK is enabled: the name must be non-blank, search groups need a non-blank
     * query, and selection groups need a non-empty groupItems. For example, a selection group
     * whose items were all removed (count 0) is invalid.
     */
    private boolean isValid() {
        if (getView().getGroupName().getValue().trim().length() == 0) {
            return false;
        }
        if (group.getType() == GroupType.SEARCH
                && getView().getQuery().getValue().trim().length() == 0) {
            return false;
        }
        if (group.getType() == GroupType.SELECTION
                && (groupItems == null || groupItems.getCount() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Wires every view handler once; they all read state that onReveal sets, such as group and
     * groupItems.
     */
    @Override
    protected void onBind() {
        getView().getCancelButton().addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Only a group that was never saved (negative id) is dropped from the collection
                // and the selection cleared; an existing group keeps its stored state.
                if (group.getId() < 0) {
                    EditGroupPresenter.this.groups.remove(group.getId());
                    getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));
                }
            }
        });

        getView().getItemFilter().addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                maybeFilter();
            }
        });

        // Name and query edits only refresh the count label and OK enablement; the query itself is
        // rerun only on OK.
        getView().getGroupName().addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                updateUI(groupItems);
            }
        });

        getView().getQuery().addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                updateUI(groupItems);
            }
        });

        getView().getOkButton().addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The flag is cleared again when the save is refused or fails, and when the dialog
                // is revealed.
                if (saving) {  // Disable multiple clicks
                    return;
                }
                // A group already present in the collection counts as an edit; otherwise the click
                // counts as a creation.
                if (groups.getById(group.getId()) != null) {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-edited", "edited");
                } else {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-creation", "my-groups-created");
                }

                // Publishing is tracked only on the change from unpublished to checked.
                if (!group.isPublished() && getView().getPublishCheckBox().getValue()) {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-published", "published");
                }
                // The busy state is set before branching, so each refusing branch below has to
                // undo all three settings or the dialog stays locked.
                saving = true;
                getView().getBusyState().setValue(true);
                getView().getOkEnabled().setEnabled(false);
                final String query = getView().getQuery().getValue();
                // Only a search group whose dialog text differs from its stored query counts as
                // changed; for other group types the query text is ignored.
                boolean queryChanged = group.getType() == GroupType.SEARCH && !group.getQuery().equals(query);
                if(getView().getGroupName().getValue().trim().isEmpty()){
                    alertBoxPresenter.init(res.alert(),
                            messages.optionsInvalidValueCaption(),
                            messages.editGroupRequired());
                    addToPopupSlot(alertBoxPresenter);
                    saving = false;
                    getView().getOkEnabled().setEnabled(true);
                    getView().getBusyState().setValue(false);
                }else if(query.length() > SEARCH_QUERY_LIMIT){
                    alertBoxPresenter.init(res.alert(),
                            messages.optionsInvalidValueCaption(),
                            messages.topicSearch(SEARCH_QUERY_LIMIT));
                    addToPopupSlot(alertBoxPresenter);
                    saving = false;
                    getView().getOkEnabled().setEnabled(true);
                    getView().getBusyState().setValue(false);
                } else if (queryChanged) {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-edited", "search-string-edit");
                    final ExplicitQuery action = new ExplicitQuery(QueryType.BOOLEAN, query);
                    dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {

                        @Override
                        public void onFailure(final Throwable e) {
                            saving = false;
                            getView().getOkEnabled().setEnabled(true);
                            getView().getBusyState().setValue(false);
                            logger.log(Level.SEVERE, "Explicit query failed", e);
                            alertBoxPresenter.init(res.notifyImage(), messages.queryNoDocumentsFound(),
                                    messages.queryNoDocumentsFoundAlertMessage());
                            addToPopupSlot(alertBoxPresenter);
                        }

                        @Override
                        public void onSuccess(final QueryRemoteSetResult<ContentItemDTO> result) {
                            // OK is re-enabled either way, but saving stays true in the non-empty
                            // case, so repeat clicks are still ignored until saveGroup finishes or
                            // fails.
                            getView().getOkEnabled().setEnabled(true);
                            if (result.getRemoteSet().getCount() == 0) {
                                saving = false;
                                getView().getBusyState().setValue(false);
                                alertBoxPresenter.init(res.notifyImage(), messages.queryNoDocumentsFound(),
                                        messages.queryNoDocumentsFoundAlertMessage());
                                addToPopupSlot(alertBoxPresenter);
                            } else {
                                groupItems = result.getRemoteSet();
                                saveGroup();
                            }


                        }
                    });
                } else if (groupItems.isExpired()) {
                    contentItemSelectionModel.refreshSelection(new DocSelectionHandler() {

                        @Override
                        public void onDocSelection(DocSelectionEvent event) {
                            // Iterating the TreeSet copies the ids in ascending order.
                            int[] ids = new int[removedIds.size()];
                            int index = 0;
                            for (int id : removedIds) {
                                ids[index++] = id;
                            }
                            truncateSelectionAndRemoveIds(event.getItems(), ids, true);
                        }
                    });
                } else {
                    saveGroup();
                }
            }
        });
        // Serves each visible range from the closest known cursor key. With history {0: k0, 20:
        // k20}, range start 30 uses k20 and skips 10 rows, start 20 uses k20 and skips 0, and an
        // empty history starts from no key at row 0.
        AsyncDataProvider<DocumentDTO> provider = new AsyncDataProvider<DocumentDTO>() {

            @Override
            protected void onRangeChanged(HasData<DocumentDTO> view) {
                if (group == null) {    // We might be in the process of closing this dialog
                    return;
                }
                // Cleared on every page change, so Remove acts only on rows visible on the current
                // page.
                selectionModel.clear();
                Range range = view.getVisibleRange();
                String startKey;
                int skip;
                if (cursorHistory.containsKey(range.getStart())) {
                    startKey = cursorHistory.get(range.getStart());
                    skip = 0;
                } else if (!cursorHistory.headMap(range.getStart()).isEmpty()) {
                    int lastSavedIndex = cursorHistory.headMap(range.getStart()).lastKey();
                    startKey = cursorHistory.get(lastSavedIndex);
                    assert range.getStart() > lastSavedIndex;
                    skip = range.getStart() - lastSavedIndex;
                } else {
                    startKey = null;
                    assert range.getStart() == 0;
                    skip = 0;
                }
                // Pages the filtered set when a prefix filter is active, otherwise the group's own
                // items.
                RemoteSet items = (filteredItems != null) ? filteredItems : groupItems;
                fetchRange(items, view, startKey, skip, range.getLength());
            }
        };
        provider.addDataDisplay(getView().getItemData());
        getView().getItemData().setSelectionModel(selectionModel);
        // Collects the selected ids, records them in removedIds for a later replay, and subtracts
        // them without saving; the group is stored only on OK.
        getView().getRemoveClick().addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                int[] ids = new int[selectionModel.getSelectedSet().size()];
                int index = 0;
                for (DocumentDTO doc : selectionModel.getSelectedSet()) {
                    ids[index++] = doc.getId();
                    removedIds.add(doc.getId());
                }
                ThemescapeAnalytics.trackEvent("di-themescape-group-edited", "removed");
                removeItems(ids, false);
            }
        });
        selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {

            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                getView().getRemoveEnabled().setEnabled(!selectionModel.getSelectedSet().isEmpty());
            }
        });
    }

    /**
     * Acts only when the trimmed filter text changed. A change resets paging keys and row
     * selection; empty text drops the filter and shows the full group from row 0, and other text
     * filters unless a load is in flight.
     */
    private void maybeFilter() {
        final String prefix = getView().getItemFilter().getValue().trim();
        if (lastPrefix.equals(prefix)) {
            return;
        }
        lastPrefix = prefix;
        cursorHistory.clear();
        selectionModel.clear();
        if (prefix.length() == 0) {
            cursorHistory.clear();
            selectionModel.clear();
            filteredItems = null;
            getView().getEmptyListLabel().setText("");
            // The group's count is used as an exact row count, so the pager knows the last page.
            getView().getItemData().setRowCount(groupItems.getCount(), true);
            getView().getItemData().setVisibleRangeAndClearData(new Range(0, groupItemsPageSize), true);
        } else if (!itemsLoading) {
            filterByPrefix(prefix);
        } // else will be filtered once prefix set is loaded (see filterByPrefix method)
    }

    /**
     * Uses a cached prefix result when there is one; otherwise runs a title query with a trailing
     * wildcard, so "clim" becomes "clim*". The table shows zero rows while the query runs.
     */
    private void filterByPrefix(final String prefix) {
        if (prefixItems.containsKey(prefix)) {
            filterItems(prefixItems.get(prefix), true);
        } else {
            final ExplicitQuery action = new ExplicitQuery(QueryType.TITLES, prefix + '*');
            itemsLoading = true;
            getView().getItemData().setRowCount(0, false);
            dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {

                @Override
                public void onFailure(final Throwable e) {
                    itemsLoading = false;
                    logger.log(Level.SEVERE, "Explicit query failed", e);
                    alertBoxPresenter.init(res.notifyImage(), messages.queryNoDocumentsFound(),
                            messages.queryNoDocumentsFoundAlertMessage());
                    addToPopupSlot(alertBoxPresenter);
                }

                @Override
                public void onSuccess(final QueryRemoteSetResult<ContentItemDTO> result) {
                    // The result is cached even when the filter has moved on, so going back to
                    // this prefix needs no new query.
                    prefixItems.put(prefix, result.getRemoteSet());
                    if (lastPrefix.equals(prefix)) {
                        filterItems(result.getRemoteSet(), true);
                    } else {    // Process recent changes if any
                        // The user changed the filter while the query ran, so the latest prefix is
                        // filtered instead of showing a stale result.
                        filterByPrefix(lastPrefix);
                    }
                }
            });
        }
    }

    /**
     * Intersects groupItems with a prefix result on the server and makes the result the paged set.
     * firstPage true jumps to row 0 for a new filter; false keeps the current range, as after a
     * removal.
     */
    private void filterItems(RemoteSet filtered, final boolean firstPage) {
        final RemoteSet[] sets = new RemoteSet[]{groupItems, filtered};
        final CombineSets<ContentItemDTO> action = new CombineSets<ContentItemDTO>(ContentItemDTO.class, sets, CombineSets.CombineMode.INTERSECT);
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(getView()) {
            final long timestamp = System.currentTimeMillis();

            @Override
            public void onFailure(final Throwable caught) {
                itemsLoading = false;
                logger.log(Level.SEVERE, "Action failed " + action, caught);
                getEventBus().fireEvent(new ServerErrorEvent(caught));
            }

            @Override
            public void onSuccess(final QueryRemoteSetResult<ContentItemDTO> result) {
                itemsLoading = false;
                result.getUpdates(sets);
                filteredItems = result.getRemoteSet();
                assert filteredItems.isExact();
                // Preset so the table shows a no-matches message if the intersection is empty.
                getView().getEmptyListLabel().setText(messages.editGroupNoMatchesFound());
                getView().getItemData().setRowCount(filteredItems.getCount(), true);
                if (firstPage) {
                    getView().getItemData().setVisibleRangeAndClearData(new Range(0, groupItemsPageSize), true);
                } else {
                    Range range = getView().getItemData().getVisibleRange();
                    getView().getItemData().setVisibleRangeAndClearData(range, true);
                }
                updateUI(groupItems);
                maybeFilter();  // In case filter has changed while we were processing
            }
        });
    }

    /**
     * Subtracts the given local ids from groupItems on the server. With save set, the result is
     * stored at once; with a filter active, the intersection is recomputed from the cached prefix
     * set on the same page; otherwise paging restarts at row 0 with the same page length.
     */
    private void removeItems(final int[] ids, final boolean save) {
        RemoteSet removeSet = RemoteSet.fromLocalIds(ids);
        final RemoteSet[] sets = new RemoteSet[]{groupItems, removeSet};
        final CombineSets<ContentItemDTO> action = new CombineSets<ContentItemDTO>(ContentItemDTO.class, sets, CombineSets.CombineMode.SUBSTRACT);
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
            final long timestamp = System.currentTimeMillis();

            @Override
            public void onFailure(final Throwable caught) {
                logger.log(Level.SEVERE, "Action failed " + action, caught);
                getEventBus().fireEvent(new ServerErrorEvent(caught));
            }

            @Override
            public void onSuccess(final QueryRemoteSetResult<ContentItemDTO> result) {
                result.getUpdates(sets);
                groupItems = result.getRemoteSet();
                if (save) {
                    saveGroup();
                } else if (lastPrefix.length() != 0) {
                    filterItems(prefixItems.get(lastPrefix), false);
                } else {
                    assert groupItems.isExact();
                    // The set changed, so cursor keys cached for the old set no longer apply.
                    cursorHistory.clear();
                    getView().getItemData().setRowCount(groupItems.getCount(), true);
                    Range range = getView().getItemData().getVisibleRange();
                    getView().getItemData().setVisibleRangeAndClearData(new Range(0, range.getLength()), true);
                    updateUI(groupItems);
                }
            }
        });
    }

    /**
     * Builds a fresh DTO from the group's fixed fields (type, creation time, parent data, creation
     * type) and the dialog's name, publish flag and query. The name is trimmed but the query is
     * sent as typed, and the document count is taken from groupItems.
     */
    private void saveGroup() {
        GroupDTO savedGroup = new GroupDTO();
        savedGroup.setMany(groupItems);
        savedGroup.setId(group.getId() < 0 ? 0 : group.getId());
        savedGroup.setType(group.getType());
        savedGroup.setCreateTimestamp(group.getCreateTimestamp());
        savedGroup.setName(getView().getGroupName().getValue().trim());
        savedGroup.setPublished(getView().getPublishCheckBox().getValue());
        savedGroup.setQuery(getView().getQuery().getValue());
        savedGroup.setParentId(group.getParentId());
        savedGroup.setIsParent(group.isIsParent());
        if (group.getCreationType() != null) {
            savedGroup.setCreationType(group.getCreationType());
        }
        savedGroup.setDocCount(this.groupItems.getCount());
        final Date now = new Date();
        savedGroup.setModifiedTimestamp(now.getTime());
        groups.save(savedGroup, getView(), new QueryHandler<GroupDTO>() {

            @Override
            public void onFailure(Throwable e) {
                saving = false;
                getView().getOkEnabled().setEnabled(true);
                getView().getBusyState().setValue(false);
                getEventBus().fireEvent(new ServerErrorEvent(e));
            }

            @Override
            public void onResult(List<GroupDTO> results) {
                getView().getBusyState().setValue(false);
                getView().hide();
                if (group.getId() < 0) {
                    EditGroupPresenter.this.groups.remove(group.getId());
                }
                GroupDTO saved = results.get(0);
                Selection selection = new GroupSelection(saved.getId(), groupsDisplays.getColorChecker()
                        .getValue(), groupsDisplays.getOperationValue().getValue());
                getEventBus().fireEvent(new ChangeSelectionEvent(selection, Selection.Source.UI));
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    @Override
    protected void onUnbind() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Takes the set as a parameter because onReveal shows the count of the raw selection before
     * groupItems is set. A changed search query shows that the size is still to be computed,
     * because the count belongs to the old query.
     */
    private void updateUI(RemoteSet items) {
        String query = getView().getQuery().getValue();
        boolean queryChanged = group.getType() == GroupType.SEARCH && !group.getQuery().equals(query);
        int docCount = items.getCount();
        if (queryChanged) {
            getView().getDocCount().setText(messages.editGroupSizeToBeComputed());
        } else if (items.isExact()) {
            getView().getDocCount().setText(messages.exactDocCount(docCount));
        } else {
            getView().getDocCount().setText(messages.approximatelyDocCount(docCount));
        }
        getView().getOkEnabled().setEnabled(isValid());
    }

    /**
     * Resets all per-dialog state before loading the group, since the singleton keeps values from
     * the previous opening.
     */
    @Override
    protected void onReveal() {
        saving = false;
        getView().getOkEnabled().setEnabled(true);
        prefixItems.clear();
        cursorHistory.clear();
        removedIds.clear();
        filteredItems = null;
        getView().getEmptyListLabel().setText("");
        getView().setScrollPanelProperty();
        lastPrefix = "";
        itemsLoading = false;
        // Passing false does not fire the change event, so clearing the filter field does not call
        // maybeFilter.
        getView().getItemFilter().setValue("", false);
        group = groups.getCurrent();
        // A group with an id of zero or below gets the new-group caption; a stored group gets the
        // edit caption.
        if (group != null && group.getId() <= 0) {
            getView().getPopupCaption().setText(messages.groupProperties());
        } else {
            getView().getPopupCaption().setText(messages.editGroupProperties());
        }
        if (group != null) {
            getView().getNameLabel().setText(
                    group.getType() == GroupType.SEARCH ? messages.editGroupQuery() : messages.editGroupName());
            getView().getGroupName().setValue(group.getName());
            getView().getModDate().setText(objectTimeFormat.format(new Date(group.getModifiedTimestamp())));
            getView().getCreateDate().setText(objectTimeFormat.format(new Date(group.getCreateTimestamp())));
            getView().getType().setText(resolveGroupType(group.getType()));
            getView().getPublishCheckBox().setValue(group.isPublished());
            switch (group.getType()) {
                case SELECTION:
                    getView().getSearchPanelVisibility().setVisible(false);
                    getView().getSelectionPanelVisibility().setVisible(true);
                    break;
                case SEARCH:
                    getView().getSearchPanelVisibility().setVisible(true);
                    getView().getSelectionPanelVisibility().setVisible(false);
                    getView().getQuery().setValue(group.getQuery());
                    break;
            }
            // The count is shown at once only if the selection is exact and within the limit;
            // otherwise a calculating message stays until truncation finishes and calls updateUI.
            if (contentItemSelectionModel.getItems().isExact()
                    && contentItemSelectionModel.getItems().getCount() <= groupSizeLimit) {
                updateUI(contentItemSelectionModel.getItems());
            } else {
                getView().getDocCount().setText(messages.editGroupSizeCalculating());
            }
            // Selection groups take the selection only after server truncation; other types use
            // the selection as it is and show it from row 0.
            switch (group.getType()) {
                case SELECTION:
                    truncateSelection(contentItemSelectionModel.getItems());
                    break;
                default:
                    groupItems = contentItemSelectionModel.getItems();
                    getView().getItemData().setRowCount(groupItems.getCount(), true);
                    getView().getItemData().setVisibleRangeAndClearData(new Range(0, groupItemsPageSize), true);
                    updateUI(groupItems);
                    break;
            }
        }
    }

    /**
     * Truncates without removing any ids and without saving.
     */
    private void truncateSelection(RemoteSet<ContentItemDTO> items) {
        truncateSelectionAndRemoveIds(items, null, false);
    }

    /**
     * Truncates items on the server with groupSizeLimit as the limit and makes the result
     * groupItems. With removeIds given, they are then subtracted and the save flag is passed
     * along; with null, the table restarts at row 0. itemsLoading holds off filtering until the
     * result arrives.
     */
    private void truncateSelectionAndRemoveIds(RemoteSet<ContentItemDTO> items, final int[] removeIds, final boolean save) {
        getView().getBusyState().setValue(false);
        // Zero rows while the truncated set is computed, so no old rows stay visible.
        getView().getItemData().setRowCount(0, false);
        itemsLoading = true;
        TruncateSet<ContentItemDTO> action = new TruncateSet<ContentItemDTO>(ContentItemDTO.class, items, groupSizeLimit);
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {

            @Override
            public void onFailure(final Throwable e) {
                itemsLoading = false;
                getView().getBusyState().setValue(false);
                logger.log(Level.SEVERE, "Truncation failed", e);
            }

            @Override
            public void onSuccess(final QueryRemoteSetResult<ContentItemDTO> result) {
                itemsLoading = false;
                getView().getBusyState().setValue(false);
                groupItems = result.getRemoteSet();
                assert groupItems.isExact() : "items must be exact after truncation";
                if (removeIds != null) {
                    removeItems(removeIds, save);
                } else {    // nothing to remove; filtering is ignored here
                    getView().getItemData().setRowCount(groupItems.getCount(), true);
                    getView().getItemData().setVisibleRangeAndClearData(new Range(0, groupItemsPageSize), true);
                    updateUI(groupItems);
                }
            }
        });
    }

    /**
     * Fetches count rows of items, starting at startKey and skipping skip rows, then loads those
     * documents and writes them at the range start. The range is captured before the call, so the
     * rows land where they were asked for even if the table moved meanwhile.
     */
    private void fetchRange(final RemoteSet items, final HasData<DocumentDTO> display, String startKey, int skip, int count) {
        final Range range = display.getVisibleRange();
        items.setCursorInfo(cursorInfo);
        FetchCursor fetch = new FetchCursor<ContentItemDTO>(ContentItemDTO.class, items, startKey, skip, count, null);
        dispatcher.execute(fetch, new AsyncCallback<FetchCursorResult<ContentItemDTO>>() {

            @Override
            public void onFailure(Throwable caught) {
                logger.log(Level.SEVERE, "Fetch failed", caught);
                getEventBus().fireEvent(new ServerErrorEvent(caught));
            }

            @Override
            public void onSuccess(FetchCursorResult<ContentItemDTO> results) {
                results.getUpdates(items);
                cursorInfo = items.getCursorInfo();
                // Records the keys for this page and for the row after it. For a range at 20 with
                // length 20, the start key goes under 20 and the next key under 40, so the next
                // page needs no skip.
                if (cursorInfo != null && cursorInfo.getStartKey() != null) {
                    cursorHistory.put(range.getStart(), cursorInfo.getStartKey());
                }
                if (cursorInfo != null && cursorInfo.getNextKey() != null) {
                    cursorHistory.put(range.getStart() + range.getLength(), cursorInfo.getNextKey());
                }
                // The fetch yields content items; their ids are resolved to full documents before
                // display.
                int[] docIds = new int[results.getRangeItems().length];
                for (int i = 0; i < docIds.length; ++i) {
                    docIds[i] = results.getRangeItems()[i].getId();
                }
                documents.query(docIds, getView(), new QueryHandler<DocumentDTO>() {

                    @Override
                    public void onResult(List<DocumentDTO> docs) {
                        display.setRowData(range.getStart(), docs);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            }
        });
    }
}
