/*
 * Keeps the client's record of what is selected: the committed selection, its source, item set and
 * empty-result message, and the last selection seen for each selection mode. A
 * ChangeSelectionEvent only records a pending selection, its source and a timestamp. select later
 * commits a selection, derives entries for related circle, links, clump and document modes, and
 * fires a DocSelectionEvent. refreshSelection re-announces the committed selection and parks a
 * handler that the next select calls once. setupSort combines a requested sort option with any
 * sort order the user picked on the same selection and pushes both into the value holders.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.ClumpSelection;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * ContentItemSelectionModel class Maintains client-side info on selected content items.
 */
public class ContentItemSelectionModel {

    /**
     * Logs each committed selection with its item count.
     */
    private static Logger logger = Logger.getLogger(ContentItemSelectionModel.class.getName());

    // memory of selection
    private HashMap<SelectionMode, Selection> selectionModeMap =
        new HashMap<SelectionMode, Selection>();

    // generic state
    private Selection currentSelection;

    // state transition containers
    private Selection pendingSelection;
    /**
     * Source of the committed selection, set by select.
     */
    private Selection.Source currentSource;
    /**
     * Source of the last requested selection, set by the ChangeSelectionEvent handler; it can
     * differ from currentSource until select runs.
     */
    private Selection.Source pendingSource;

    // current payload
    private RemoteSet<ContentItemDTO> items;

    // doc selection refresh
    private DocSelectionHandler refreshHandler;

    /**
     * True only while refreshSelection fires its own event, so this model does not treat that
     * event as a new request.
     */
    private boolean ignoreChangeSelection;
    /**
     * Time of the last requested selection in milliseconds; refresh events leave it unchanged.
     */
    private long pendingSelectionTimestamp;

    // empty result message
    private String emptyResultMessage;

    private final DispatchAsync dispatcher;
    private final EventBus eventBus;
    private final DTOCollection<GroupDTO> groups;
    private final HasValue<QueryOptions> queryOptions;
    private final HasValue<QueryOptions.SortOptions> sortOptions;
    private final Preferences prefs;

    /**
     * The selection the user sort order was picked on; setupSort compares it by identity with the
     * current selection.
     */
    private Selection userSortSelection;
    private QueryOptions.SortOrder userSortOrder;
    
    /**
     * Last committed group selection, kept even when later selections are of other kinds; it
     * supplies the colorize and combine defaults.
     */
    private GroupSelection lastGroupSelection;

    /**
     * Radius for circles derived from a clump when no circle selection is remembered; the injected
     * value replaces the 2000 default.
     */
    @Inject
    @Named("icr")
    private int initialCircleRadius = 2000;

    @Inject
    public ContentItemSelectionModel(
        EventBus eventBus,
        DispatchAsync dispatcher,
        HasValue<QueryOptions> queryOptions,
        Preferences prefs,
        DTOCollection<GroupDTO> groups) {

        this.eventBus = eventBus;
        this.dispatcher = dispatcher;
        this.prefs = prefs;
        this.groups = groups;
        this.queryOptions = queryOptions;

        // independent holder for the current sort option
        this.sortOptions = new HasValueAdapter<QueryOptions.SortOptions>(QueryOptions.SortOptions.SAMPLING_DATE_TITLE);

        // Only records the request; the committed selection changes later through select. A new
        // request also drops any handler parked by refreshSelection.
        eventBus.addHandler(ChangeSelectionEvent.TYPE, new ChangeSelectionHandler() {

            @Override
            public void onChangeSelection(ChangeSelectionEvent event) {
                if (ignoreChangeSelection) {
                    return;
                }

                pendingSelectionTimestamp = System.currentTimeMillis();

                refreshHandler = null;
                pendingSelection = event.getSelection();
                pendingSource = event.getSelectionSource();
            }
        });
    }

    /**
     * The flag is set only around fireEvent. It keeps this model's own listener, run during that
     * call, from recording the re-fired selection as pending or discarding the handler just
     * parked; other listeners still receive the event. The handler runs on the next call to
     * select, whichever selection that commits.
     */
    public void refreshSelection(DocSelectionHandler handler) {
        refreshHandler = handler;
        ignoreChangeSelection = true;
        eventBus.fireEvent(new ChangeSelectionEvent(currentSelection, Selection.Source.DOCTABLE));
        ignoreChangeSelection = false;
    }

    /**
     * application-wide method for selection manipulation
     *
     * @param selection
     * @param items
     * @param source
     * @param defaultMessage
     * @param sortOnly
     */
    public void select(Selection selection, RemoteSet<ContentItemDTO> items, Selection.Source source,
        String defaultMessage, boolean sortOnly) {

        // items must be non-null: its count is logged before anything else.
        logger.info("Selecting " + selection + " size=" + items.getCount());
        this.items = items;
        // Committed state is replaced even when selection is null.
        currentSelection = selection;
        currentSource = source;
        emptyResultMessage = defaultMessage;

        // update selection mode map to carry on particular modes
        if (selection != null) {

            // save the latest group selection
            if (selection instanceof GroupSelection) {
                // keep last group state
                lastGroupSelection = (GroupSelection) selection;
            }

            // save the current selection according to selection mode
            selectionModeMap.put(selection.getMode(), selection);

            // save also sub-selections
            if (selection instanceof CircleSelection) {

                CircleSelection circleSel = (CircleSelection) selection;

                int initDocId = circleSel.getDocId() != null
                    ? circleSel.getDocId().intValue()
                    : 0;

                CircleSelection.SelectionType selectionType = circleSel.getSelectionType();

                // A centre selection drops the remembered clump and derives nothing else.
                if (selectionType == CircleSelection.SelectionType.CENTER) {
                    selectionModeMap.remove(SelectionMode.CLUMP);
                } else {
                    // A circle or links selection on a document also remembers a clump on that
                    // document and the opposite circle type with the same radius. A CIRCLE
                    // selection adds a LINKS entry; any other type adds a CIRCLE entry.
                    if (circleSel.getDocId() != null) { // tree viewer selection
                        // CLUMP related
                        ClumpSelection clumpSelection = new ClumpSelection(circleSel.getDocId());
                        selectionModeMap.put(SelectionMode.CLUMP, clumpSelection);

                        // CIRCLE related
                        CircleSelection circleSelection =
                            new CircleSelection(circleSel.getDocId(), circleSel.getRadius(),
                                selectionType == CircleSelection.SelectionType.CIRCLE ? CircleSelection.SelectionType.LINKS : CircleSelection.SelectionType.CIRCLE);

                        // map circle circle
                        selectionModeMap.put(selectionType == CircleSelection.SelectionType.CIRCLE ? SelectionMode.LINKS : SelectionMode.CIRCLE, circleSelection);

                    } else { // map viewer selection

                        // A selection at map coordinates clears every document-based entry, then
                        // puts itself back under its own mode, because these removals may have
                        // taken out its own entry. Finally it adds the opposite circle type at the
                        // same x, y and radius.
                        selectionModeMap.remove(SelectionMode.CLUMP);
                        selectionModeMap.remove(SelectionMode.CIRCLE);
                        selectionModeMap.remove(SelectionMode.LINKS);
                        selectionModeMap.remove(SelectionMode.DOCUMENT);
                        selectionModeMap.put(selection.getMode(), selection);
                        CircleSelection linksSelection =
                            new CircleSelection(circleSel.getX().intValue(), circleSel.getY().intValue(),
                                circleSel.getRadius(),
                                selectionType == CircleSelection.SelectionType.CIRCLE ?
                                    CircleSelection.SelectionType.LINKS : CircleSelection.SelectionType.CIRCLE);
                        selectionModeMap.put((selectionType == CircleSelection.SelectionType.CIRCLE ?
                            SelectionMode.LINKS : SelectionMode.CIRCLE), linksSelection);
                    }
                }
            } else if (selection instanceof ClumpSelection) {

                // get radius of circle previously created
                CircleSelection prevSel = (CircleSelection) selectionModeMap.get(SelectionMode.CIRCLE);
                // Reuses the radius of a remembered circle, so a clump after a circle of radius
                // 500 yields circle and links entries of radius 500; with none remembered,
                // initialCircleRadius is used.
                int radius = prevSel != null ? prevSel.getRadius() : initialCircleRadius;

                ClumpSelection clumpSelection = (ClumpSelection) selection;

                // CIRCLE related
                CircleSelection circleSelection = new CircleSelection(clumpSelection.getDocId(),
                    radius,
                    CircleSelection.SelectionType.CIRCLE);
                selectionModeMap.put(SelectionMode.CIRCLE, circleSelection);

                // LINKS related
                CircleSelection linksSelection =
                    new CircleSelection(clumpSelection.getDocId(), radius,
                        CircleSelection.SelectionType.LINKS);
                selectionModeMap.put(SelectionMode.LINKS, linksSelection);

                // CENTER related
                CircleSelection centerSelection = new CircleSelection(
                    clumpSelection.getDocId(), 0, CircleSelection.SelectionType.CENTER);
                // The document entry is a centre selection with radius 0.
                selectionModeMap.put(SelectionMode.DOCUMENT, centerSelection);

            } else { // group mode
                // Any selection that is neither circle nor clump keeps the clump entry but drops
                // the three document-based ones.
                selectionModeMap.remove(SelectionMode.CIRCLE);
                selectionModeMap.remove(SelectionMode.LINKS);
                selectionModeMap.remove(SelectionMode.DOCUMENT);

            }
        } else { // Selection mode is null
            // Without a selection the same three entries are dropped and the clump entry stays.
            selectionModeMap.remove(SelectionMode.CIRCLE);
            selectionModeMap.remove(SelectionMode.LINKS);
            selectionModeMap.remove(SelectionMode.DOCUMENT);
        }
        // Fired after the mode map is updated, so listeners reading getLastSelectionByMode see the
        // new entries.
        DocSelectionEvent event = new DocSelectionEvent(selection, items, source, sortOnly);
        eventBus.fireEvent(event);

        // The parked refresh handler runs once, after fireEvent returns, and is cleared so later
        // selections do not call it.
        if (refreshHandler != null) {
            refreshHandler.onDocSelection(event);
            refreshHandler = null;
        }
    }

    public String getEmptyResultMessage() {
        return emptyResultMessage;
    }

    public Selection getCurrentSelection() {
        return currentSelection;
    }

    public SelectionMode getCurrentMode() {
        return currentSelection != null ? currentSelection.getMode() : null;
    }

    /**
     * Returns null for a mode with no remembered selection.
     */
    public Selection getLastSelectionByMode(SelectionMode mode) {
        return selectionModeMap.get(mode);
    }

    /**
     * A null selection forgets the mode instead of storing null.
     */
    public void setLastSelectionByMode(SelectionMode mode, Selection selection) {

        if (selection != null) {
            selectionModeMap.put(mode, selection);
        } else {
            selectionModeMap.remove(mode);
        }
    }

    public Selection getPendingSelection() {
        return pendingSelection;
    }

    public RemoteSet<ContentItemDTO> getItems() {
        return items;
    }

    public Selection.Source getPendingSource() {
        return pendingSource;
    }

    public Selection.Source getCurrentSource() {
        return currentSource;
    }

    /**
     * True only if a selection was requested strictly after timestamp.
     */
    public boolean isSelectionNewerThan(long timestamp) {
        return pendingSelectionTimestamp > timestamp;
    }

    /**
     * Stores the current selection together with the order, so setupSort applies the order only
     * while that same selection object stays current.
     */
    public void setUserSortOrder(QueryOptions.SortOrder userSortOrder) {
        this.userSortSelection = currentSelection;
        this.userSortOrder = userSortOrder;
    }

    public HasValue<QueryOptions.SortOptions> getSortOptions(){
        return sortOptions;
    }

    public HasValue<QueryOptions> getQueryOptions() {
        return queryOptions;
    }

    /**
     * Specify default group mode Default behaviour : if not specified explicitly then standard
     * toogle state is true
     *
     * @return {@link GroupSelection#isColorized()}
     */
    public boolean getLastGroupColorizeMode() {
        return lastGroupSelection != null ? lastGroupSelection.isColorized() : true;
    }

    public GroupSelection.Operation getLastGroupCombineMode() {
        // Falls back to the preferences default before any group selection has been committed.
        return lastGroupSelection != null ? lastGroupSelection.getOp() : prefs.getDefaultCombinationMode();
    }

    /**
     * Copies the current query options, decides the sort order, then publishes option and query
     * with change events. The copied order is kept only when both fromHistory and the stored
     * options say they come from history.
     */
    public void setupSort(QueryOptions.SortOptions sortOption, boolean fromHistory) {

        QueryOptions options = queryOptions.getValue();
        QueryOptions newOptions = new QueryOptions(options, false, false);

        // Figure out default sort order

        // When restoring state from history, sort order is already set.
        if (!fromHistory || !options.isFromHistory()) {
            // we have user-defined sort order and it was chosen on the same selection
            if (userSortOrder != null && userSortSelection == currentSelection) {
                // user sort order is compatible with sort option
                if (userSortOrder != null && Arrays.asList(sortOption.getOrderOptions()).contains(userSortOrder)) {
                    // The user order survives only on the same selection object, and only if the
                    // new option lists it; otherwise the option's first order is used. Example: an
                    // order picked on selection A is dropped once B is current, even for the same
                    // option.
                    newOptions.setSortOrder(userSortOrder);
                } else {
                    // sort order is not compatible - use default from sort options
                    newOptions.setSortOrder(sortOption.getOrderOptions()[0]);
                }
            } else {
                // reset user sort order
                newOptions.setSortOrder(sortOption.getOrderOptions()[0]);
            }
        }

        // sortOptions fires a change event, queryOptions one when the options change. sortOptions
        // goes first, so queryOptions listeners already see the new sort option.
        sortOptions.setValue(sortOption,true);
        queryOptions.setValue(newOptions,true);
    }
}
