/*
 * Drives the group table: it keeps the grid's selection, the group collection and the shared
 * content-item selection model in step, and turns grid choices into combined document sets
 * computed on the server. Grid clicks and toolbar controls end in fireSelectionChange, which puts
 * a ChangeSelectionEvent on the event bus. onChangeSelection receives it, reloads the groups,
 * re-marks the rows and starts the chain selectTopicIndexAndGroupDocs, fetchTempGroupDocs,
 * selectGroupDocs and computeCombineOperation, which hands the combined set to
 * contentItemSelectionModel. Saved groups (positive ids), temporary groups (negative ids) and a
 * virtual topic-index group (id 0) share one list that also backs the grid's data provider. Stale
 * asynchronous replies are dropped by comparing request ids or handler timestamps with the
 * selection model.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.mvp.common.ConfirmBoxPresenter;
import com.selririx.themescape.client.mvp.common.ConfirmCallback;
import com.selririx.themescape.client.mvp.copy.CopyDisplay;
import com.selririx.themescape.client.mvp.copy.CopyPresenter;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.main.MainPresenter;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.GroupSelection.Operation;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.Selection.Source;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.client.widget.CustomColorPalette;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.QueryOptions.SortOptions;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.TopicDTO;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.CombineSets.CombineMode;
import com.selririx.themescape.shared.rpc.ExplicitQuery;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * One instance per injector, registered in onBind as the handler for both ChangeSelectionEvent and
 * DocSelectionEvent, so selections from any source reach the same grid state.
 */
@Singleton
public class GroupTablePresenter extends PresenterWidget<GroupTableDisplay<GroupDTO>> implements DocSelectionHandler,
        ChangeSelectionHandler {
    private static Logger logger = Logger.getLogger(GroupTablePresenter.class.getName());
    private final Provider<MainPresenter> mainPresenter;
    private final AsyncProvider<CopyPresenter> copyPresenter;
    private final DTOCollection<GroupDTO> groups;
    private final DTOCollection<TopicDTO> topics;
    private final ContentItemSelectionModel contentItemSelectionModel;
    /**
     * Read only by the New button, to check whether a time-slice filter is active.
     */
    private final HasValue<QueryOptions> queryOptions;
    private final ListDataProvider<GroupDTO> dataProvider;
    private final DTOSelectionModel<GroupDTO> selectionModel;
    private final HasValue<MapEntryDTO> mapEntry;
    /**
     * Virtual group for the topic index. The constructor callback may replace it, and
     * selectTopicIndexAndGroupDocs stores the intersection of the selected topics' documents in
     * it, so combining can treat it like any other selected row.
     */
    private GroupDTO topicIndexGroup = new GroupDTO();
    /**
     * Topic ids chosen in the topic index. It stays null until a selection with a topic index
     * arrives, and selectTopicIndexAndGroupDocs checks for null before using it.
     */
    private Set<Integer> topicIndexSelection;
    protected ColorScheme colorScheme;
    /**
     * Request id of the newest CombineSets action sent. A reply whose action carries another id is
     * ignored, so only the latest combination updates the selection.
     */
    private long lastCombineRequestId;
    private Preferences prefs;
    private final DispatchAsync dispatcher;
    private final MainDisplay mainDisplay;
    /**
     * Popup placed in the popup slot after groups.setCurrent(...) by the Edit and New buttons, and
     * for new manual groups in selectAndMaybeEditNewGroup.
     */
    private final PresenterWidget editGroupPresenter;
    private final UIMessages messages;
    private final Resources images;
    /**
     * Sorts the data provider's list in place when a column header is clicked. It is built over
     * the same list that onBind makes the group collection's backing list.
     */
    private final ColumnSortEvent.ListHandler<GroupDTO> sortHandler;
    private final ConfirmBoxPresenter confirmPresenter;
    private final BaseDisplay progressDisplay;
    /**
     * Next temporary id for unsaved groups. It counts down, so the ids handed out are -101, -102,
     * -103 and so on, each negative and distinct, and getSelectedIds tells them from saved groups
     * by sign.
     */
    private int tempIdCounter = -101;
    private final Parameters params;
    private final ContentItemColorModel colorModel;
    /**
     * Palette currently open, if any; each call to openColorPalette replaces it with a new one
     * anchored at the clicked element.
     */
    private CustomColorPalette colorPalette;

    /**
     * Stores the injected collaborators, attaches the sort handler to the grid and starts loading
     * every group; event wiring waits for onBind.
     */
    @Inject
    public GroupTablePresenter(Provider<MainPresenter> mainPresenter, @Named("editgroup") PresenterWidget editGroupPresenter,
            GridColumnLayout<GroupDTO> layout, GroupTableDisplay<GroupDTO> display,
            AsyncProvider<CopyPresenter> copyPresenter, DTOSelectionModel<GroupDTO> selectionModel,
            ListDataProvider<GroupDTO> dataProvider, MainDisplay mainDisplay, EventBus eventBus,
            DispatchAsync dispatcher, DTOCollection<GroupDTO> groups, DTOCollection<TopicDTO> topics,
            ContentItemSelectionModel contentItemSelectionModel, HasValue<QueryOptions> queryOptions, Resources res,
            Parameters params, HasValue<MapEntryDTO> mapEntry, ConfirmBoxPresenter confirmPresenter, Resources images,
            UIMessages messages, ColorScheme colorScheme, BaseDisplay progressDisplay, Preferences prefs,
            ContentItemColorModel colorModel) {
        super(eventBus, display);
        // The handler gets the data provider's list itself, not a copy, so sorting reorders
        // exactly the rows the grid shows.
        this.sortHandler = new ColumnSortEvent.ListHandler(dataProvider.getList());
        display.setColumnLayout(layout, this.sortHandler);
        this.mainPresenter = mainPresenter;
        this.mainDisplay = mainDisplay;
        this.progressDisplay = progressDisplay;
        this.copyPresenter = copyPresenter;
        this.dispatcher = dispatcher;
        this.colorScheme = colorScheme;
        this.groups = groups;
        this.topics = topics;
        this.params = params;
        this.selectionModel = selectionModel;
        this.dataProvider = dataProvider;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.queryOptions = queryOptions;
        this.mapEntry = mapEntry;
        this.editGroupPresenter = editGroupPresenter;
        this.messages = messages;
        this.images = images;
        this.prefs = prefs;
        this.confirmPresenter = confirmPresenter;
        this.colorModel = colorModel;

        // Outside old Internet Explorer, the grid starts with a row count of zero marked as not
        // exact, so it shows as empty until data arrives.
        if (!BrowserUtils.isIE8orLower()) {
            ((GroupTableDisplay) getView()).getData().setRowCount(0, false);
        }

        // When the page is refreshed, get all groups from the server,
        // and initialize the selection model with current selection.
        groups.fetchAll(mainDisplay, new Callback<List<GroupDTO>, Throwable>() {
            @Override
            public void onFailure(Throwable reason) {
                // Load errors go to the event bus as a ServerErrorEvent; the table itself is left
                // unchanged.
                getEventBus().fireEvent(new ServerErrorEvent(reason));
            }

            @Override
            public void onSuccess(List<GroupDTO> result) {
                // The topic index row is added unless the content set passes ContentUtils.isPat
                // and the map entry's version is 8 or higher. For example, version 7 gets the row
                // whatever the content set is, while version 8 gets it only when isPat is false.
                if (!ContentUtils.isPat(prefs.getContentSet()) || (ContentUtils.isPat(prefs.getContentSet()) && mapEntry.getValue().getVersion() < 8)) {
                    topicIndexGroup = new GroupDTO();
                    // Id 0 is neither positive nor negative, so getSelectedIds never counts this
                    // row as a saved or a temporary group.
                    topicIndexGroup.setId(0);
                    topicIndexGroup.setType(GroupDTO.GroupType.TOPIC);
                    topicIndexGroup.setName(messages.groupTableTopicIndex());
                    // Starts with an empty document set; the real set is filled in once the
                    // selected topics are intersected.
                    topicIndexGroup.setMany(RemoteSet.<ContentItemDTO>emptyInstance());
                    // The topic index is special to the UI and is not in the database,
                    // so we add it manually after all the group data is fetched from DB.
                    groups.add(topicIndexGroup, 0);
                }

                // A group selection that was stored as pending before this load finished is
                // applied now that groups can be looked up by id.
                if (contentItemSelectionModel.getPendingSelection() instanceof GroupSelection) {
                    GroupSelection groupSel = (GroupSelection) contentItemSelectionModel.getPendingSelection();
                    // A request for a new group takes its own path and returns early, skipping the
                    // button update and redraw below.
                    if (groupSel.isNewGroup()) {
                        selectAndMaybeEditNewGroup(groupSel, contentItemSelectionModel.getPendingSource());
                        return;
                    }

                    if (groupSel.hasTopicIndex()) {
                        topicIndexSelection = groupSel.getTopicIds();
                    }
                    // Rows are marked before the document chain starts, because that chain reads
                    // the grid's selected set to decide what to fetch and combine.
                    updateSelectedRows(groupSel, Selection.Source.HISTORY);
                    selectTopicIndexAndGroupDocs(groupSel.getOp(), Selection.Source.HISTORY, false);
                }

                // Button states depend on the selection just restored, so they are recomputed
                // after it.
                updateUI();

                // The contained data provider needs a redraw.
                dataProvider.refresh();
            }
        });

        // The group collection is handed to GroupSelection through a static setter as soon as the
        // presenter is built, without waiting for the fetch above to finish.
        GroupSelection.setCollection(groups);
    }

    /**
     * Convenience function to obtain a set of ids from the current
     * group list selection.
     */
    private Set<Integer> getSelectedIds(boolean permanent, boolean temp, boolean topicIndex) {
        // The LinkedHashSet keeps the selection model's iteration order and drops duplicates. A
        // saved id is kept only if permanent is true, a temporary id only if temp is true, and an
        // id equal to GroupSelection.TOPIC_INDEX_GROUP_ID only if topicIndex is true. For example,
        // with 5 and -101 selected, (true,false,false) gives {5} and (false,true,false) gives
        // {-101}.
        LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
        for (GroupDTO group : selectionModel.getSelectedSet()) {
            if ((group.getId() > 0 && permanent) || (group.getId() < 0 && temp) || (group.getId() == GroupSelection.TOPIC_INDEX_GROUP_ID && topicIndex)) {
                ids.add(group.getId());
            }
        }
        return ids;
    }

    /**
     * Copies the ids in the set's iteration order; an empty set gives an empty array.
     */
    private int[] toArray(Set<Integer> set) {
        int[] ids = new int[set.size()];
        int index = 0;
        for (int id : set)
            ids[index++] = id;
        return ids;
    }

    private int[] getTopicIndexIdsAsArray() {
        // When the orphan-documents topic is among the selected topics, no topic ids are returned
        // at all, so the topic query receives an empty array.
        if (topicIndexSelection.contains(TopicDTO.ORPHAN_DOCS_TOPIC_ID)) {
            return new int[0];
        }
        int sel[] = new int[topicIndexSelection.size()];
        // Get selected topics from topic index selection.
        int index = 0;
        for (int id : topicIndexSelection) {
            sel[index++] = id;
        }
        return sel;
    }

    private void deleteSelectedGroups() {
        // An empty selection means nothing to delete, and no request is sent.
        if (selectionModel.getSelectedSet().isEmpty()) {
            return;
        }
        // Saved and temporary ids are both deleted, and the topic index row is excluded. The ids
        // are captured first because clearing the selection empties the set they are read from.
        int[] ids = toArray(getSelectedIds(true, true, false));
        logger.fine("deleteSelectedGroups(): clearing grid selection");
        selectionModel.clear();
        groups.delete(ids, mainDisplay);
    }

    /**
     * Only group selections write to the status line; any other current selection leaves the text
     * as it is.
     */
    public void updateStatusBar() {
        if (contentItemSelectionModel.getCurrentSelection() instanceof GroupSelection) {
            GroupSelection groupSelection = (GroupSelection) contentItemSelectionModel.getCurrentSelection();
            RemoteSet<ContentItemDTO> items = contentItemSelectionModel.getItems();
            int docCount = items.getCount();
            String text;
            // The empty state.
            if (groupSelection.getGroupIds().size() == 1 && groupSelection.getGroupIds().contains(GroupSelection.TOPIC_INDEX_GROUP_ID)) {
                // A selection holding only the topic-index id clears the text. No group ids give
                // the no-selection message, and anything else is formatted by GroupSelection from
                // the document count and whether that count is exact.
                text = "";
            } else if (groupSelection.getGroupIds().isEmpty()) {
                text = messages.noGroupSelection();
            } else {
                // Format the combination status line.
                text = groupSelection.getStatusMessage(docCount, items.isExact(), messages);
            }
            mainDisplay.getStatusMessage().setText(text);
        }
    }

    /**
     * Sends every selected group's document set to the server to be combined, then makes the
     * result the current content selection. The assert expects each selected row to already carry
     * a set, which the earlier steps of the selectTopicIndexAndGroupDocs chain prepare.
     */
    public void computeCombineOperation(Operation operation, Source source, boolean sortOnly) {
        // Execute combination on the server.
        RemoteSet<ContentItemDTO>[] remoteSets = new RemoteSet[selectionModel.getSelectedSet().size()];
        // The array follows the selected set's iteration order, one entry per selected row, the
        // topic index included.
        int index = 0;
        for (GroupDTO group : selectionModel.getSelectedSet()) {
            assert (group.getMany() != null);
            remoteSets[index++] = group.getMany();
        }
        // INTERSECT is the default, so SINGLE, and any operation other than UNION or DIFFERENCE,
        // falls through to intersecting the sets.
        CombineMode mode = CombineMode.INTERSECT;
        switch (operation) {
        case UNION:
            mode = CombineMode.UNION;
            break;
        case DIFFERENCE:
            mode = CombineMode.DIFFERENCE;
            break;
        }
        final CombineSets<ContentItemDTO> action = new CombineSets<ContentItemDTO>(ContentItemDTO.class, remoteSets, mode);
        action.setSubstitutionKey(this);
        // The id is recorded before sending, so a later call overwrites it. For example, if
        // requests 7 and 8 are sent and 7's reply comes back last, lastCombineRequestId is 8 and
        // that reply is dropped.
        lastCombineRequestId = action.getRequestId();
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
            @Override
            public void onFailure(Throwable caught) {
                logger.log(Level.SEVERE, "Action failed " + action, caught);
                getEventBus().fireEvent(new ServerErrorEvent(caught));
            }

            @Override
            public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                if (lastCombineRequestId != action.getRequestId()) {
                    logger.fine("Action " + action + " response is obsolete - ignored");
                    return;
                }
                result.getUpdates(remoteSets);
                // The colour checkbox and the selected ids are read when the reply arrives, not
                // when the request was sent, so the new selection describes the grid as it is at
                // that moment.
                boolean isColorChecked = (Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue();
                Selection selection = new GroupSelection(getSelectedIds(true, true, true), topicIndexSelection, operation, isColorChecked);
                contentItemSelectionModel.select(selection, result.getRemoteSet(), source,
                        messages.groupNoDocsFoundForGroupCombination(), sortOnly);
            }
        });
    }

    /**
     * Handles a selection that asks for a new group; the group itself is groups.getCurrent(). On a
     * writable map, a group that is not manual is matched to an existing search group or saved to
     * the server right away. Other groups get a temporary negative id and stay local, and a manual
     * one on a writable map also opens the edit popup.
     */
    private void selectAndMaybeEditNewGroup(GroupSelection groupSelection, Source source) {
        // A map counts as writable when there is no map entry or the entry is not published.
        boolean writable = mapEntry.getValue() == null || !mapEntry.getValue().isPublished();
        GroupDTO newGroup = groups.getCurrent();
        Date now = new Date();
        newGroup.setCreateTimestamp(now.getTime());
        newGroup.setModifiedTimestamp(now.getTime());
        if (newGroup.getType() != GroupDTO.GroupType.SELECTION && writable) {
            // A search group with the same query is reused, which avoids saving a second group for
            // that query.
            GroupDTO existing = findExistingSearchGroup(newGroup.getQuery());
            if (existing != null) {
                GroupSelection newSelection = new GroupSelection(existing.getId(), groupSelection.isColorized(), groupSelection.getOp());
                updateSelectedRows(newSelection, source);
                selectTopicIndexAndGroupDocs(groupSelection.getOp(), source, false);
            } else {
                // The group is sent with id 0, and the stored copy comes back in results carrying
                // the id the server gave it.
                newGroup.setId(0);
                groups.save(newGroup, progressDisplay, new QueryHandler<GroupDTO>() {
                    @Override
                    public void onResult(List<GroupDTO> results) {
                        // Retrieve the new group we just sent and update the selection.
                        GroupDTO group = results.get(0);
                        // The selection is rebuilt around the returned group's id, not the id the
                        // pending group carried.
                        GroupSelection newSelection = new GroupSelection(group.getId(), groupSelection.isColorized(), groupSelection.getOp());
                        updateSelectedRows(newSelection, source);
                        contentItemSelectionModel.select(newSelection, group.getMany(), source,
                                messages.groupNoDocsFoundForGroupCombination(), false);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        getEventBus().fireEvent(new ServerErrorEvent(e));
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            }
        } else {
            // Assign a unique id to the new group (temporary ids are < 0).
            int tempId = tempIdCounter--;
            newGroup.setId(tempId);
            // Temporary groups are appended after every existing row.
            groups.add(newGroup, groups.size());
            GroupSelection newSelection = new GroupSelection(tempId, groupSelection.isColorized(), groupSelection.getOp());
            updateSelectedRows(newSelection, source);
            contentItemSelectionModel.select(newSelection, newGroup.getMany(), source,
                    messages.groupNoDocsFoundForGroupCombination(), false);
            // Only manual groups on a writable map open the editor; any other group is just
            // selected and shown.
            if (newGroup.getType() == GroupDTO.GroupType.SELECTION && writable) {
                mainPresenter.get().addToPopupSlot(editGroupPresenter);
            }
        }
    }

    /**
     * Returns the first search group whose query equals the given one, but prefers a group whose
     * name also equals the query, and returns null when none match. For example, A (query x, name
     * Foo) and B (query x, name x) give B; with only A present, A is returned. The query must not
     * be null.
     */
    private GroupDTO findExistingSearchGroup(String query) {
        GroupDTO existing = null;
        for (GroupDTO group : groups) {
            if (group.getType() != GroupDTO.GroupType.SEARCH || !query.equals(group.getQuery())) {
                continue;
            }
            if (existing == null) {
                existing = group;
            }
            if (query.equals(group.getName())) {
                existing = group;
                break;
            }
        }
        return existing;
    }

    private void updateSelectedRows(GroupSelection selection, Source source) {
        // Multi-select is turned on for any operation other than SINGLE before rows are marked, so
        // a selection of several groups is not cut down to one row.
        selectionModel.enableMultiselect(selection.getOp() != Operation.SINGLE, false);
        logger.fine("updateSelectedRows(): clearing grid selection");
        selectionModel.clear(false);
        logger.fine("setting grid selection from " + selection.getGroupIds());
        for (int id : selection.getGroupIds()) {
            GroupDTO group = groups.getById(id);
            // Parent ids contained in a selection are ignored.
            if (!group.isIsParent()) {
                selectionModel.setSelected(group, true, false);
            }
        }
        // After the redraw, the colour checkbox and operation control are set with the
        // one-argument setValue, which by the HasValue contract fires no change events, so the
        // handlers in onBind do not send the selection back out.
        dataProvider.refresh();
        ((GroupTableDisplay) getView()).getColorChecker().setValue(selection.isColorized());
        ((GroupTableDisplay) getView()).getOperationValue().setValue(selection.getOp());
    }

    /**
     * Applies a selection arriving on the event bus to the grid. For a group selection it reloads
     * the groups, re-marks the rows and recomputes the documents; any other selection, null
     * included, clears the grid.
     */
    @Override
    public void onChangeSelection(final ChangeSelectionEvent event) {
        if (event.getSelection() instanceof GroupSelection) {
            // Display the group table if the selection did not come from the UI
            // and the current sort option is not one of the known sort options.
            if (event.getSelectionSource() != Source.UI && !Arrays.asList(SortOptions.values())
                    .contains(contentItemSelectionModel.getSortOptions().getValue())) {
                revealDisplay();
            }
            final GroupSelection oldSelection = (GroupSelection) event.getSelection();
            // Make sure that color checking and combination operations are up to date.
            boolean isColorChecked = (Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue();
            int index = ((Operation) ((GroupTableDisplay) getView()).getOperationValue().getValue()).ordinal();
            Operation op = Operation.values()[index];
            // Group selections:
            final GroupSelection selection = new GroupSelection(oldSelection.getGroupIds(), oldSelection.getTopicIds(), op, isColorChecked);
            // A request for a new group is handled before any reload and returns early.
            if (selection.isNewGroup()) {
                selectAndMaybeEditNewGroup(selection, event.getSelectionSource());
                return;
            }

            if (selection.hasTopicIndex()) {
                topicIndexSelection = selection.getTopicIds();
            }

            // Groups are reloaded before rows are marked, so every id in the selection can be
            // resolved against current data.
            groups.fetchAll((BaseDisplay) getView(), new Callback<List<GroupDTO>, Throwable>() {
                @Override
                public void onFailure(Throwable e) {
                    logger.log(Level.SEVERE, "Error", e);
                    getEventBus().fireEvent(new ServerErrorEvent(e));
                }

                @Override
                public void onSuccess(List<GroupDTO> result) {
                    // Select only the necessary rows in the grid,
                    // and enable multi select only when necessary.
                    updateSelectedRows(selection, event.getSelectionSource());
                    selectTopicIndexAndGroupDocs(selection.getOp(), event.getSelectionSource(), event.isSortOnly());
                }
            });
        } else {
            // In this case, we are clearing the groups selection.
            logger.fine("onChangeSelection(): clearing grid selection on selection " + event.getSelection());
            selectionModel.clear(false);
            updateUI();
            // The contained data provider needs a redraw.
            dataProvider.refresh();
        }
    }

    /**
     * Reacts to a changed document selection. The status line is skipped for QUERY sources. The
     * grid redraw is deferred until control returns to the browser event loop, after the current
     * event has been handled. The buttons are refreshed for every kind of selection.
     */
    @Override
    public void onDocSelection(DocSelectionEvent event) {
        if (event.getSelection() instanceof GroupSelection) {
            final GroupSelection sel = (GroupSelection) event.getSelection();
            if (event.getSelectionSource() != Source.QUERY) {
                updateStatusBar();
            }
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    ((GroupTableDisplay) getView()).redraw();
                }
            });
        }
        updateUI();
    }

    /**
     * Enables New only on a writable map with a current selection holding at least one document.
     * Edit needs exactly one selected row that is not the topic index, Remove needs at least one
     * selected row with none being the topic index, and Copy needs at least one row, where the
     * topic index is allowed.
     */
    private void updateUI() {
        RemoteSet<ContentItemDTO> selectedDocIds = contentItemSelectionModel.getItems();
        boolean writable = mapEntry.getValue() == null || !mapEntry.getValue().isPublished();
        ((GroupTableDisplay) getView()).getNewEnable().setEnabled(
                writable && contentItemSelectionModel.getCurrentSelection() != null && selectedDocIds != null
                        && selectedDocIds.getCount() > 0);
        ((GroupTableDisplay) getView()).getEditEnable().setEnabled(
                writable && selectionModel.getSelectedSet().size() == 1 && !selectionModel.isSelected(topicIndexGroup));
        ((GroupTableDisplay) getView()).getRemoveEnable().setEnabled(
                writable && selectionModel.getSelectedSet().size() > 0 && !selectionModel.isSelected(topicIndexGroup));
        ((GroupTableDisplay) getView()).getCopyEnable().setEnabled(writable && selectionModel.getSelectedSet().size() > 0);
    }

    /**
     * Finds the intersection of all selected topics in the topic index and
     * intersects that with the selected group.
     *
     * @param operation
     *            The group combination operation.
     * @param source
     *            The selection source.
     */
    private void selectTopicIndexAndGroupDocs(final Operation operation, final Source source, final boolean sortOnly) {
        // Manual groups pick a date-then-title sort and search groups a rank-first sort; a single
        // manual row among the selected rows is enough to choose the date sort.
        boolean fromHistory = source == Source.HISTORY;
        if (manualGroupsSelected()) {
            // Manual groups are in an arbitrary order.
            contentItemSelectionModel.setupSort(SortOptions.SAMPLING_DATE_TITLE, fromHistory);
        } else {
            // Search groups appear in a relevance order.
            contentItemSelectionModel.setupSort(SortOptions.RANK_TITLE_SAMPLING_DATE, fromHistory);
        }
        // If Topic Index is selected, intersect selected topic doc sets
        if (topicIndexSelection != null && selectionModel.isSelected(topicIndexGroup)) {
            // When the orphan topic is selected, this array is empty.
            final int topicIds[] = getTopicIndexIdsAsArray();

            // Fetch all the selected topics from the server which provide access to their doc ids.
            topics.queryDocIds(topicIds, mainDisplay, new QueryHandler<TopicDTO>() {
                // Time this handler was created. Any selection made after it cancels the work,
                // both through isCancelled and through the checks inside the callbacks.
                private long timestamp = System.currentTimeMillis();

                @Override
                public void onFailure(Throwable e) {
                    logger.log(Level.SEVERE, "Error", e);
                    getEventBus().fireEvent(new ServerErrorEvent(e));
                }

                @Override
                public void onResult(List<TopicDTO> results) {
                    // Now, results contains all the docIds we want to combine.
                    final RemoteSet<ContentItemDTO>[] cursors = new RemoteSet[topicIds.length];
                    int index = 0;
                    for (TopicDTO topic : results) {
                        cursors[index++] = topic.getMany();
                    }
                    // Stops before the combine request when a newer selection was made while the
                    // topics were loading.
                    if (contentItemSelectionModel.isSelectionNewerThan(timestamp))
                        return;

                    // Compute intersection of all selected topics ...
                    dispatcher.execute(new CombineSets<ContentItemDTO>(ContentItemDTO.class, cursors, CombineSets.CombineMode.INTERSECT),
                            new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(mainDisplay) {
                                @Override
                                public void onFailure(Throwable caught) {
                                    logger.log(Level.SEVERE, "Failed to combine topic doc sets", caught);
                                    getEventBus().fireEvent(new ServerErrorEvent(caught));
                                }

                                @Override
                                public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                                    result.getUpdates(cursors);
                                    // Checked again after the second round trip, since the
                                    // selection may have changed while the intersection was
                                    // computed.
                                    if (contentItemSelectionModel.isSelectionNewerThan(timestamp))
                                        return;
                                    // ... and update the topic index intersection result as a group.
                                    // We need to do that since the group selection combination
                                    // uses the list of selected groups to combine. So we add/update
                                    // a virtual topic index group to the group list.
                                    topicIndexGroup.setMany(result.getRemoteSet());
                                    topicIndexGroup.setDocCount(result.getRemoteSet().getCount());
                                    groups.add(topicIndexGroup, true);
                                    // Temporary groups may need their documents loaded before
                                    // combining; with none selected, the chain goes straight to
                                    // the saved groups.
                                    Set<Integer> tempIds = getSelectedIds(false, true, false);
                                    if (tempIds.isEmpty()) {
                                        selectGroupDocs(operation, source, sortOnly);
                                    } else {
                                        fetchTempGroupDocs(tempIds.iterator(), operation, source, sortOnly);
                                    }
                                }
                            });
                }

                @Override
                public boolean isCancelled() {
                    return contentItemSelectionModel.isSelectionNewerThan(timestamp);
                }
            });
        } else {
            // Same branching as after a topic intersection, used when the topic index plays no
            // part.
            Set<Integer> tempIds = getSelectedIds(false, true, false);
            if (tempIds.isEmpty()) {
                selectGroupDocs(operation, source, sortOnly);
            } else {
                fetchTempGroupDocs(tempIds.iterator(), operation, source, sortOnly);
            }
        }
    }

    /**
     * True as soon as one selected row is a SELECTION group; false when nothing is selected.
     */
    private boolean manualGroupsSelected() {
        for (GroupDTO group : selectionModel.getSelectedSet()) {
            if (group.getType() == GroupDTO.GroupType.SELECTION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the temporary ids one at a time. A group whose set has not expired is skipped. The
     * first expired one triggers a query whose reply stores the new set and resumes the same
     * iterator, so the requests run one after another. Once the iterator is exhausted, the chain
     * moves on to selectGroupDocs, and a newer selection stops it between requests.
     */
    private void fetchTempGroupDocs(final Iterator<Integer> iter, final Operation operation, final Source source, final boolean sortOnly) {
        // Now add all the temporary groups.
        while (iter.hasNext()) {
            final int tempId = iter.next();
            final GroupDTO group = groups.getById(tempId);
            if (group.getMany().isExpired()) {
                // Query doc ids for this group.
                String query = group.getQuery();
                // The type is different according to whether this is a search or combined group.
                final ExplicitQuery action = new ExplicitQuery((group.getType() == GroupDTO.GroupType.SEARCH) ? QueryType.BOOLEAN
                        : QueryType.TITLES, query);
                dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                    long timestamp = System.currentTimeMillis();

                    @Override
                    public void onFailure(Throwable e) {
                        logger.log(Level.SEVERE, "Error", e);
                        getEventBus().fireEvent(new ServerErrorEvent(e));
                    }

                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
                        // Attach the newly fetched doc ids to the corresponding temporary group.
                        group.setMany(result.getRemoteSet());
                        if (!contentItemSelectionModel.isSelectionNewerThan(timestamp)) {
                            fetchTempGroupDocs(iter, operation, source, sortOnly);
                        }
                    }
                });
                // Returns so the remaining ids wait for this reply, which continues the walk from
                // the same iterator.
                return;
            }
        }
        selectGroupDocs(operation, source, sortOnly);
    }

    /**
     * Only saved ids, the positive ones, are queried here; temporary sets and the topic-index set
     * were prepared earlier in the chain. When the reply arrives, combining starts, and
     * isCancelled reports true once a newer selection exists.
     */
    private void selectGroupDocs(final Operation operation, final Source source, final boolean sortOnly) {
        // Fetch all the selected groups from the server which provide access to their doc ids.
        groups.queryDocIds(toArray(getSelectedIds(true, false, false)), mainDisplay, new QueryHandler<GroupDTO>() {
            long timestamp = System.currentTimeMillis();

            @Override
            public void onFailure(Throwable e) {
                logger.log(Level.SEVERE, "Error", e);
                getEventBus().fireEvent(new ServerErrorEvent(e));
            }

            @Override
            public void onResult(List<GroupDTO> results) {
                computeCombineOperation(operation, source, sortOnly);
            }

            @Override
            public boolean isCancelled() {
                return contentItemSelectionModel.isSelectionNewerThan(timestamp);
            }
        });
    }

    /**
     * Fires a selection change event built from the current grid selection.
     */
    private void fireSelectionChange() {
        // Step 1: Select the items in model selection.
        if (!selectionModel.getSelectionChanges().isEmpty()) {
            // Get the main selection changes - Parent.
            HashMap<GroupDTO, Boolean> map = selectionModel.getSelectionChanges();
            // Each recorded change, a parent row, yields its own event. Its id goes first and all
            // selected ids follow, and the LinkedHashSet drops the duplicate when the parent is
            // itself selected.
            for (Map.Entry<GroupDTO, Boolean> entry : map.entrySet()) {
                GroupDTO parent = entry.getKey();
                LinkedHashSet<Integer> idOrg = new LinkedHashSet<Integer>();
                idOrg.add(parent.getId());
                if (!selectionModel.getSelectedSet().isEmpty()) {
                    // Get the group selected after main selection - Child.
                    Set<Integer> ids = getSelectedIds(true, true, true);
                    idOrg.addAll(ids);
                    boolean isColorChecked = (Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue();
                    int index = ((Operation) ((GroupTableDisplay) getView()).getOperationValue().getValue()).ordinal();
                    Operation op = Operation.values()[index];
                    Selection selection = new GroupSelection(idOrg, topicIndexSelection, op, isColorChecked);
                    getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.UI));
                } else {
                    // clicked on the only selected parent - un-select it
                    Selection selection = new GroupSelection(idOrg, null, null, false);
                    getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.UI));
                }

            }
        } else if (!selectionModel.getSelectedSet().isEmpty()) {
            // Get the group selected after main selection - Child.
            boolean isColorChecked = (Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue();
            int index = ((Operation) ((GroupTableDisplay) getView()).getOperationValue().getValue()).ordinal();
            Operation op = Operation.values()[index];
            Selection selection = new GroupSelection(getSelectedIds(true, true, true), topicIndexSelection, op, isColorChecked);
            // The event is fired only when the grid's selection differs from the pending one, so
            // re-marking rows for a selection already pending does not send it again.
            if (!selection.equals(contentItemSelectionModel.getPendingSelection())) {
                getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.UI));
            }
        } else {
            // Nothing selected, notify empty selection and do nothing else.
            mainDisplay.getStatusMessage().setText(messages.noGroupSelection());
            // A null selection tells listeners that no group is selected.
            getEventBus().fireEvent(new ChangeSelectionEvent(null, Source.UI));
        }
    }

    /**
     * Connects the grid, the controls and the event bus; everything here runs once, when the
     * presenter is bound.
     */
    @Override
    protected void onBind() {
        // Connect dataProvider with display.
        dataProvider.addDataDisplay(((GroupTableDisplay) getView()).getData());
        // The Copy control is hidden for map versions below 8.
        if (mapEntry.getValue().getVersion() < 8) {
            ((GroupTableDisplay) getView()).getCopyVisible().setVisible(false);
        }

        // From here on, changes to the group collection appear directly as grid rows, and the
        // column sort handler sorts that same list.
        groups.setBackingList(dataProvider.getList()); // same list as data provider
        ((GroupTableDisplay) getView()).getSortHandlers().addColumnSortHandler(sortHandler);

        ((GroupTableDisplay) getView()).getOperationValue().setValue(prefs.getDefaultCombinationMode(), true);

        // Registered only after the grid and controls are wired, so incoming selections find a
        // connected view.
        getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
        getEventBus().addHandler(DocSelectionEvent.TYPE, this);

        // Every grid selection change is turned into a UI ChangeSelectionEvent.
        selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                fireSelectionChange();
            }
        });

        logger.fine("disabling muli-selection by default");
        // The grid starts in single-select; updateSelectedRows and the operation handler below
        // turn multi-select on when needed.
        selectionModel.enableMultiselect(false, false);

        ((GroupTableDisplay) getView()).getOperationValue().addValueChangeHandler(new ValueChangeHandler<Operation>() {
            @Override
            public void onValueChange(ValueChangeEvent<Operation> event) {
                Operation op = event.getValue();
                // The event is fired only if something was selected before or after switching
                // mode, so changing the operation on an empty grid stays quiet.
                boolean wasEmpty = selectionModel.getSelectedSet().isEmpty();
                logger.fine("enabling muli-select: " + (op != Operation.SINGLE));
                selectionModel.enableMultiselect(op != Operation.SINGLE, false);
                // Redraw to update checkbox display.
                dataProvider.refresh();
                if (!wasEmpty || !selectionModel.getSelectedSet().isEmpty()) {
                    fireSelectionChange();
                }
            }
        });

        ((GroupTableDisplay) getView()).getCopyButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The copy popup is loaded asynchronously. Its text lists each selected group in
                // list order as a capitalised name, a tab and the document count, one per line;
                // for example, my group with 12 documents gives My Group, a tab, then 12.
                copyPresenter.get(new AsyncCallback<CopyPresenter>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        getEventBus().fireEvent(new ServerErrorEvent(caught));
                    }

                    @Override
                    public void onSuccess(CopyPresenter presenter) {
                        ThemescapeAnalytics.trackEvent("di-themescape-group-copied", "copied");
                        StringBuilder sb = new StringBuilder();
                        for (GroupDTO group : groups) {
                            if (selectionModel.isSelected(group)) {
                                String label = convertToCamelCase(group.getName());
                                sb.append(label).append("\t").append(group.getDocCount());
                                sb.append(" \n");
                            }
                        }
                        presenter.getView().getContent().setText(sb.toString());
                        addToPopupSlot(presenter);
                    }
                });
            }
        });

        ((GroupTableDisplay) getView()).getColorChecker().addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                if (event.getValue()) {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-selection", "color-group-checked");
                } else {
                    ThemescapeAnalytics.trackEvent("di-themescape-group-selection", "color-group-unchecked");
                }
                // With nothing selected only analytics is recorded, because there is no selection
                // to recolour.
                if (selectionModel.getSelectedSet().isEmpty()) {
                    return;
                }
                fireSelectionChange();
            }
        });

        ((GroupTableDisplay) getView()).getRemoveButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Selected names are joined with commas for the confirmation text, for example A,
                // B.
                StringBuilder sb = new StringBuilder();
                for (GroupDTO group : groups) {
                    if (selectionModel.isSelected(group)) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(group.getName());
                    }
                }
                confirmPresenter.init(messages.confirmGroupDeleteCaption(), messages.confirmGroupDelete(sb.toString()),
                        new ConfirmCallback() {
                            @Override
                            public void onSuccess(Boolean result) {
                                // Deletion happens only when the user confirms; a negative answer
                                // does nothing.
                                if (result) {
                                    ThemescapeAnalytics.trackEvent("di-themescape-group-deleted", "deleted");
                                    deleteSelectedGroups();
                                }
                            }
                        });

                addToPopupSlot(confirmPresenter);
            }
        });

        ((GroupTableDisplay) getView()).getEditButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Editing is allowed only when exactly one row is selected.
                if (selectionModel.getSelectedSet().size() == 1) {
                    final GroupDTO current = selectionModel.getSelectedSet().iterator().next();

                    // Fetch the latest group data.
                    groups.queryDocIds(new int[] { current.getId() }, (BaseDisplay) getView(), new QueryHandler<GroupDTO>() {
                        @Override
                        public void onFailure(Throwable e) {
                        }

                        @Override
                        public void onResult(List<GroupDTO> results) {
                            // The grid's own row object, not an entry from the results, becomes
                            // the current group for the popup.
                            groups.setCurrent(current);
                            addToPopupSlot(editGroupPresenter);
                        }

                        @Override
                        public boolean isCancelled() {
                            return false;
                        }
                    });
                }
            }
        });

        ((GroupTableDisplay) getView()).getNewButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // A time filter, or anything other than a single topic-index group with chosen
                // topics, gives a manual group with the default name. A single topic-index group
                // with topics gives a search group whose query and name are built from those
                // topics.
                GroupDTO newGroup = new GroupDTO();
                Date now = new Date();
                Selection sel = contentItemSelectionModel.getCurrentSelection();
                boolean timeFilterIsOn = queryOptions.getValue().getTimeSliceSelection() != null;
                if (timeFilterIsOn) {
                    newGroup.setType(GroupDTO.GroupType.SELECTION);
                    newGroup.setName(messages.groupTableNewGroup());
                } else if (sel instanceof GroupSelection) {
                    GroupSelection groupSel = (GroupSelection) sel;
                    if (groupSel.getGroupIds().size() > 1) {
                        ThemescapeAnalytics.trackEvent("di-themescape-group-combined", "combined-new");
                    }
                    if (groupSel.getGroupIds().size() == 1 && groupSel.hasTopicIndex() && !groupSel.getTopicIds().isEmpty()) {
                        String query = generateQueryFromTopicSelection(groupSel.getTopicIds(), false);
                        String name = generateQueryFromTopicSelection(groupSel.getTopicIds(), true);
                        newGroup.setType(GroupDTO.GroupType.SEARCH);
                        newGroup.setName(name);
                        newGroup.setQuery(query);
                    } else {
                        newGroup.setType(GroupDTO.GroupType.SELECTION);
                        newGroup.setName(messages.groupTableNewGroup());
                    }
                } else {
                    newGroup.setType(GroupDTO.GroupType.SELECTION);
                    newGroup.setName(messages.groupTableNewGroup());
                }
                newGroup.setCreateTimestamp(now.getTime());
                newGroup.setModifiedTimestamp(now.getTime());
                // parentID stays 0 unless the content set passes ContentUtils.isPat and some group
                // was created as MANUAL; in that case the first such group in list order becomes
                // the parent.
                int parentID = 0;
                String contentSet = params.get("content", null);
                
                for (GroupDTO group : groups) {
                    if (group.getCreationType() != null && ContentUtils.isPat(contentSet) && group.getCreationType().equals(GroupDTO.GroupCreationType.MANUAL)) {
                        parentID = group.getId();
                        break;
                    }
                }
                // Creation type is marked MANUAL only for map versions above 7.
                if(mapEntry.getValue().getVersion() > 7){
                    newGroup.setCreationType(GroupDTO.GroupCreationType.MANUAL);
                }
                newGroup.setParentId(parentID);
                // Nothing is saved here; the group is set as current and handed over to the edit
                // popup.
                groups.setCurrent(newGroup);
                addToPopupSlot(editGroupPresenter);
            }

        });

        ((GroupTableDisplay) getView()).getDataGrid().addCellPreviewHandler(new CellPreviewEvent.Handler<GroupDTO>() {
            @Override
            public void onCellPreview(CellPreviewEvent<GroupDTO> event) {
                // Only click events are handled. On a leaf row, a click on its edit icon, whose
                // element id is editicon plus the group id, opens the colour palette on a writable
                // map; any other click toggles the row. On a parent row, a click flips its
                // expanded state and redraws.
                if ("click".equals(event.getNativeEvent().getType())) {

                    com.google.gwt.dom.client.EventTarget target = event.getNativeEvent().getEventTarget();
                    com.google.gwt.dom.client.Element element = com.google.gwt.dom.client.Element.as(target);
                    GroupDTO gr = (GroupDTO) event.getContext().getKey();
                    if (!gr.isIsParent()) {
                        Integer id = gr.getParentId();
                        // The parent's name, lowercased with spaces turned into hyphens, labels
                        // the analytics event; for example, My Topics gives my-topics-selected.
                        String parentName = groups.getById(id).getName().toLowerCase().replace(' ', '-');
                        element.getNodeName();
                        element.getId();

                        boolean isPublished = mapEntry.getValue() == null || !mapEntry.getValue().isPublished();
                        if (element.getId().equalsIgnoreCase("editicon" + gr.getId())) {
                            if (isPublished) {
                                // Stopping propagation keeps the icon click from also reaching the
                                // row.
                                event.getNativeEvent().stopPropagation();
                                openColorPalette(element, gr);
                            }
                            return;

                        }
                        // The selection state is read before the toggle, so the analytics label
                        // records which way the click went.
                        boolean isSelected = ((GroupTableDisplay) getView()).getDataGrid().getSelectionModel().isSelected(gr);
                        if (isSelected) {
                            ThemescapeAnalytics.trackEvent("di-themescape-group-selection", parentName + "-unselected");
                        } else {
                            ThemescapeAnalytics.trackEvent("di-themescape-group-selection", parentName + "-selected");
                        }
                        if (!element.getNodeName().equalsIgnoreCase("INPUT")) {
                            // toggle the selection via the click handler for correct check-box selection
                            ((GroupTableDisplay) getView()).getDataGrid().getSelectionModel().setSelected(gr, !isSelected);

                        }
                    } else {
                        // Remember the expansion state when redrawing the grid.
                        if (((GroupTableDisplay) getView()).getColumnLayout() instanceof GroupsGridColumnLayout) {
                            GroupsGridColumnLayout columnLayout = (GroupsGridColumnLayout) ((GroupTableDisplay) getView()).getColumnLayout();
                            if (columnLayout.getTreeManager().isGroupExpanded(gr.getId())) {
                                columnLayout.getTreeManager().removeFromExpansionList(gr.getId());
                            } else {
                                columnLayout.getTreeManager().addToExpansionList(gr.getId());
                            }
                        }
                        ((GroupTableDisplay) getView()).getDataGrid().redraw();
                    }
                }
            }
        });

        // A new map entry can change whether the map is writable, so the button states are
        // recomputed.
        mapEntry.addValueChangeHandler(new ValueChangeHandler<MapEntryDTO>() {
            @Override
            public void onValueChange(ValueChangeEvent<MapEntryDTO> event) {
                updateUI();
            }
        });

        // Clears every selected row from the indicator in the main display; stopping propagation
        // keeps the click from reaching enclosing widgets.
        mainDisplay.getGroupsSelectedLedClick().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                ThemescapeAnalytics.trackEvent("di-themescape-group-unselection", "all-unselected");
                logger.fine("clearing grid selection on led");
                selectionModel.clear();
                event.stopPropagation();
            }
        });
    }

    /**
     * Joins the given topics with " & ". For a name, the words of each label are capitalised. For
     * a query, the label is used only when it equals the topic's term, with multi-word labels
     * quoted, and otherwise the raw term is used. For example, labels solar power (term solar
     * power) and wind (term wind) give the name Solar Power & Wind and the query "Solar Power" &
     * Wind. A label of Wind Farms with the term wind farm puts wind farm into the query.
     */
    private String generateQueryFromTopicSelection(Set<Integer> topicIds, boolean forName) {
        StringBuilder sb = new StringBuilder();
        for (int topicId : topicIds) {
            // Each id must be present in the topic collection, since its label and term are read
            // right away.
            TopicDTO topic = topics.getById(topicId);
            // Add the boolean " & " between every topic.
            if (sb.length() != 0) {
                sb.append(" & ");
            }
            // First check the topic label, but only use stemmed
            // word if that is all there is.
            String topicLabel = topic.getLabel().trim();
            if (forName || topicLabel.equals(topic.getTerm().trim())) {
                String[] topicLabels = topicLabel.split("\\s+");
                // Quote multi-word topics to avoid name and query inconsistency
                if (!forName && topicLabels.length > 1) {
                    sb.append('"');
                }
                for (int i = 0; i < topicLabels.length; i++) {
                    // Capitalize each term in a group name.
                    topicLabel = topicLabels[i];
                    topicLabel = topicLabel.substring(0, 1).toUpperCase() + topicLabel.substring(1);
                    sb.append(topicLabel);
                    if (i != topicLabels.length - 1) {
                        sb.append(" ");
                    }
                }
                if (!forName && topicLabels.length > 1) {
                    sb.append('"');
                }
            } else {
                sb.append(topic.getTerm());
            }
        }
        return sb.toString();
    }

    @Override
    protected void onUnbind() {
        // Nothing to do here.
    }

    @Override
    protected void onReveal() {
        // Nothing to do here.
    }

    public void refreshDisplay() {
        // Nothing to do here.
    }

    private void revealDisplay() {
        mainDisplay.revealWidget(((GroupTableDisplay) getView()).asWidget());
    }

    /**
     * Capitalises the first letter of each space-separated word and keeps the rest of each word as
     * is. A space is added after each word until the output reaches the input's length, so the
     * spacing between words survives; for example, my group gives My Group.
     */
    public String convertToCamelCase(String value) {
        StringBuilder ret = new StringBuilder(value.length());
        for (String word : value.split(" ")) {
            if (!word.isEmpty()) {
                ret.append(word.substring(0, 1).toUpperCase());
                ret.append(word.substring(1));
            }
            if (ret.length() != value.length()) {
                ret.append(" ");
            }
        }
        return ret.toString();
    }

    /**
     * Picks the starting colour. With colouring on, the order is the group's own colour, then the
     * scheme colour for its index in the colour model when that index lies within
     * MIN_COLOR_INDEX..MAX_COLOR_INDEX, then the temporary-document fill; with colouring off, the
     * fill is used. A chosen colour is stored on the group, and the selection is then re-sent.
     */
    public void openColorPalette(final com.google.gwt.dom.client.Element element, final GroupDTO groupDTO) {
        String selectedColor;
        if ((Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue()) {
            int colorIndex = colorModel.getGroupColor(groupDTO.getId());
            if(groupDTO.getGroupColor() != null && !groupDTO.getGroupColor().isEmpty()) {
                selectedColor = groupDTO.getGroupColor();
            }else if( colorIndex >= ContentItemColorModel.MIN_COLOR_INDEX && colorIndex <= ContentItemColorModel.MAX_COLOR_INDEX){
                // Scheme keys are built from the index; for example, index 3 reads GROUP_COLOR3.
                selectedColor = colorScheme.getString("GROUP_COLOR" + colorIndex);
            }else{
                selectedColor = colorScheme.getString("TEMPORARY_DOCUMENT_FILL_COLOR");
            }
        } else {
            selectedColor = colorScheme.getString("TEMPORARY_DOCUMENT_FILL_COLOR");
        }
        // The colour is later masked to its low 24 bits before being turned into hex.
        // Integer.toHexString writes no leading zeros, so a pure blue 0x0000FF becomes ff.
        Integer color = GraphicsUtils.toColor(selectedColor);
        
        colorPalette = new CustomColorPalette(element);
        colorPalette.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                if (event.getValue() != null) {
                    String colorSelected = event.getValue();
                    Date date = new Date();
                    groupDTO.setGroupColor(colorSelected);
                    groupDTO.setModifiedTimestamp(date.getTime());
                    // The topic-index row is recognised by its display name and is not saved,
                    // since it exists only in the UI. Every other group is saved first, and the
                    // selection is re-sent only after the save succeeds.
                    if(groupDTO.getName().equalsIgnoreCase(messages.groupTableTopicIndex())){
                        changeSelectedColor();
                    }else{
                            groups.save(groupDTO, progressDisplay, new QueryHandler<GroupDTO>() {
                        @Override
                        public void onFailure(Throwable e) {
                            getEventBus().fireEvent(new ServerErrorEvent(e));
                        }

                        @Override
                        public void onResult(List<GroupDTO> results) {
                            changeSelectedColor();
                        }

                        @Override
                        public boolean isCancelled() {
                            throw new UnsupportedOperationException("Not supported yet.");
                        }

                    });
                    }
                }
            }
        });

        // The palette reads a hex colour, e.g. "e6194b".
        colorPalette.setValue(Integer.toHexString(color & 0xFFFFFF));
        colorPalette.show();
    }

    /**
     * Re-fires the grid's current selection as a UI event so listeners run again with the new
     * group colour. Unlike fireSelectionChange, it does not compare with the pending selection, so
     * the event goes out even when the ids are unchanged.
     */
    private void changeSelectedColor() {
        boolean isColorChecked = (Boolean) ((GroupTableDisplay) getView()).getColorChecker().getValue();
        int index = ((Operation) ((GroupTableDisplay) getView()).getOperationValue().getValue()).ordinal();
        Operation op = Operation.values()[index];
        Selection selection = new GroupSelection(getSelectedIds(true, true, true), topicIndexSelection, op, isColorChecked);
        getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.UI));
    }
}
