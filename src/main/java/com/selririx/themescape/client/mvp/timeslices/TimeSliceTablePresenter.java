/*
 * Shows the saved time slices in a sortable table and keeps the table's selection in step with the
 * time-slice selection held in the shared query options, in both directions. The timeSlices
 * collection uses the data provider's list as its backing list, and the layout's tree manager
 * expands a parent slice so that its child slices appear in the table. The constructor fetches the
 * slices and applies any selection already in the query options. onBind then wires the view, the
 * model and the bus, and asks the server for the available document range. Toolbar buttons are
 * enabled from the map entry's published state, that range and the selection; their actions open
 * edit, confirm or group popups.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.core.client.Callback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.ThemscapeDispatchAsync;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.ModelChangedEvent;
import com.selririx.themescape.client.model.ModelChangedHandler;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.mvp.common.ConfirmBoxPresenter;
import com.selririx.themescape.client.mvp.common.ConfirmCallback;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.TimeSliceSelection;
import com.selririx.themescape.shared.rpc.QueryDocTimeRange;
import com.selririx.themescape.shared.rpc.QueryDocTimeRangeResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Presenter widget for the time-slice table; it is a singleton, so one instance owns the shared
 * selection model, data provider and tree expansion state for the whole client.
 */
@Singleton
public class TimeSliceTablePresenter
        extends PresenterWidget<TimeSliceTableDisplay<TimeSliceDTO>>
        implements SelectionChangeEvent.Handler, DocSelectionHandler {

    private static final Logger logger =
            Logger.getLogger(TimeSliceTablePresenter.class.getName());
    /**
     * Delay in milliseconds between opening successive browser windows when cloning selected
     * slices into new states; 1000 applies unless the injector supplies the named value.
     */
    @Inject
    @Named("tsscr")
    private int stateCloneRate = 1000;
    private final ThemscapeDispatchAsync dispatcher;
    private final MainDisplay mainDisplay;
    /**
     * Collection of time-slice DTOs; after onBind its backing list is the data provider's list, so
     * changes to it show in the table.
     */
    private final DTOCollection<TimeSliceDTO> timeSlices;
    private final DTOCollection<GroupDTO> groups;
    private final UIMessages messages;
    private final PresenterWidget editPresenter;
    private final HasValue<QueryOptions> queryOptions;
    private final HasValue<MapEntryDTO> mapEntry;
    private final ContentItemSelectionModel contentItemSelectionModel;
    /**
     * Selection model of the table; its selected set is the source for button states, query-option
     * updates and delete and clone actions.
     */
    private final DTOSelectionModel<TimeSliceDTO> selectionModel;
    private final ListDataProvider<TimeSliceDTO> dataProvider;
    private final AsyncProvider<PresenterWidget> editGroupPresenter;
    private final DateTimeFormat rangeDateFormat;
    private final DateTimeFormat dtoDateFormat;
    /**
     * Sort handler built over the data provider's list, so column sorts reorder the same list the
     * table displays.
     */
    private final ColumnSortEvent.ListHandler<TimeSliceDTO> sortHandler;
    private final ConfirmBoxPresenter confirmPresenter;
    private final ChildIdGenerator idgen;
    private final TimeSliceGridColumnLayout layout;
    private final Parameters params;
    /**
     * Document date range reported by the server; it stays null until QueryDocTimeRange succeeds,
     * and while null the New button is disabled.
     */
    private DateRange availableRange;

    @Inject
    public TimeSliceTablePresenter(
            @Named("edittimeslice") PresenterWidget editPresenter,
            @Named("editgroup") AsyncProvider<PresenterWidget> editGroupPresenter,
            UIMessages messages,
            MainDisplay mainDisplay,
            EventBus eventBus,
            Parameters params,
            TimeSliceTableDisplay<TimeSliceDTO> display,
            TimeSliceGridColumnLayout layout,
            DTOCollection<GroupDTO> groups,
            DTOCollection<TimeSliceDTO> timeSlices,
            DTOSelectionModel<TimeSliceDTO> selectionModel,
            ListDataProvider<TimeSliceDTO> dataProvider,
            HasValue<QueryOptions> queryOptions,
            HasValue<MapEntryDTO> mapEntry,
            ContentItemSelectionModel contentItemSelectionModel,
            ThemscapeDispatchAsync dispatcher,
            ConfirmBoxPresenter confirmPresenter,
            @Named("DocDateFormat") final DateTimeFormat rangeDateFormat,
            @Named("DTODocDateFormat") final DateTimeFormat dtoDateFormat,
            AutoSlicerFactory slicerFactory,
            ChildIdGenerator idgen) {
        // The view's empty text and column layout are set up before the fields are assigned, using
        // the constructor arguments directly.
        super(eventBus, display);

        // Initialize the view.
        display.getEmptyTableText().setText(
                messages.timeSliceTableNoTimeSliceSaved());
        // The handler sorts the list it is given in place, which is why it gets the provider's own
        // list and not a copy.
        sortHandler =
                new ColumnSortEvent.ListHandler<TimeSliceDTO>(
                        dataProvider.getList());
        display.setColumnLayout(layout, sortHandler);

        this.messages = messages;
        this.dispatcher = dispatcher;
        this.mainDisplay = mainDisplay;
        this.timeSlices = timeSlices;
        this.groups = groups;
        this.params = params;
        this.selectionModel = selectionModel;
        this.dataProvider = dataProvider;
        this.editPresenter = editPresenter;
        this.queryOptions = queryOptions;
        this.mapEntry = mapEntry;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.editGroupPresenter = editGroupPresenter;
        this.rangeDateFormat = rangeDateFormat;
        this.dtoDateFormat = dtoDateFormat;
        this.confirmPresenter = confirmPresenter;
        this.idgen = idgen;
        this.layout = layout;

        // On browsers newer than IE8 the row count starts at 0 with the count marked as not exact,
        // so the table can show its empty state before data arrives; on IE8 or lower the call is
        // skipped.
        if (!BrowserUtils.isIE8orLower()) {
            getView().getData().setRowCount(0, false);
        }

        // Ask timeSlices to fetch themselves
        timeSlices.fetchAll(display,
                            new Callback<List<TimeSliceDTO>, Throwable>() {
                                // A fetch failure goes out on the bus as a ServerErrorEvent for
                                // whichever handler reports server errors.
                                @Override
                                public void onFailure(
                                        Throwable reason) {
                                    getEventBus().fireEvent(new ServerErrorEvent(reason));
                                }

                                @Override
                                public void onSuccess(
                                        List<TimeSliceDTO> result) {
                                    // Once slices are loaded, the selection stored in the query
                                    // options (for example from the URL) can be resolved to DTOs
                                    // and selected.
                                    final TimeSliceSelection sel =
                                            queryOptions.getValue().getTimeSliceSelection();
                                    updateSelection(sel);
                                }
                            });

        // Only query-option values that report isFromHistory reapply the selection and refresh the
        // buttons; any other value change is ignored here.
        queryOptions.addValueChangeHandler(new ValueChangeHandler<QueryOptions>() {
            @Override
            public void onValueChange(
                    ValueChangeEvent<QueryOptions> event) {
                final boolean bHist = event.getValue().isFromHistory();
                if (bHist) {
                    final TimeSliceSelection sel =
                            event.getValue().getTimeSliceSelection();
                    updateSelection(sel);
                    updateUI();
                }
            }
        });
    }

    /**
     * Replaces the table selection with the slices named by a TimeSliceSelection. A null selection
     * just clears it. A negative id stands for a child slice, so its parent is looked up through
     * idgen with the negated id (id -5 looks up getParentId(5)). A parent with zero interval
     * months is a leaf and is selected directly. Otherwise the parent is expanded and the children
     * whose ranges appear in the selection are selected. The data provider is refreshed at the end
     * in every case.
     */
    private void updateSelection(final TimeSliceSelection sel) {
        if (sel == null) {
            // The false argument is passed in both branches, so clearing here uses the same mode
            // whether or not a selection follows.
            selectionModel.clear(false);
        } else {
            selectionModel.clear(false);
            final int sliceId = sel.getTimeSliceId();
            TimeSliceDTO item;
            if (sliceId < 0) {
                item = timeSlices.getById(idgen.getParentId(-sliceId));
            } else {
                item = timeSlices.getById(sliceId);
            }

            final int monthes = item.getIntervalMonths();

            if (monthes == 0) {
                // Leaf item, simply select it.
                selectionModel.setSelected(item, true, true);
            } else {
                // Expand the parent and then select its matching children.
                if (mapEntry.getValue().isPublished()) {
                    // The expansion flags differ by the published state of the current map entry;
                    // note that mapEntry's value is read without a null check here.
                    layout.getTreeManager().expandItemById(item.getId(), dataProvider,
                                                           false, true, true);
                } else {
                    layout.getTreeManager().expandItemById(item.getId(), dataProvider,
                                                           false, false, false);
                }

                // Find the time slices in the range, which should be
                // all the last level.
                final HashMap<DateRange, TimeSliceDTO> sliceMap = new HashMap<DateRange, TimeSliceDTO>(sel.getSlices().length);

                for (final TimeSliceDTO child : layout.getTreeManager().getChildren(item)) {
                    sliceMap.put(child.getDateRange(), child);
                }

                // Requested ranges with no matching child are skipped. For example, slices [A, B]
                // against children with ranges A and C selects only the child with range A.
                for (final DateRange range : sel.getSlices()) {
                    if (sliceMap.containsKey(range)) {
                        final TimeSliceDTO slice = sliceMap.get(range);
                        selectionModel.setSelected(slice, true, true);
                    }
                }

                // No child matched; select the parent if its own range matches
                if (selectionModel.getSelectedSet().isEmpty()) {
                    for (final DateRange range : sel.getSlices()) {
                        if (range.equals(item.getDateRange())) {
                            selectionModel.setSelected(item, true, true);
                            break;
                        }
                    }
                }
            }
        }
        // Trigger data provider update
        dataProvider.refresh();
    }

    /**
     * Writes the status-bar text for the time-slice selection held in the query options. It does
     * nothing while a content item is selected, when the id does not resolve to a loaded slice, or
     * when the selection has no ranges. Only the first range is shown.
     */
    private void updateStatusMessage() {
        if (contentItemSelectionModel.getCurrentSelection() != null) {
            return;
        }
        final TimeSliceSelection timeSliceSelection =
                queryOptions.getValue().getTimeSliceSelection();
        if (timeSliceSelection != null) {
            final int id = timeSliceSelection.getTimeSliceId();
            TimeSliceDTO timeSliceDTO = timeSlices.getById(id);
            final DateRange[] slices = timeSliceSelection.getSlices();
            if ((timeSliceDTO == null) || (slices == null)
                    || (slices.length == 0)) {
                return;
            }

            final DateRange range = slices[0];
            // Each range bound is turned into a yyyymmdd string, parsed with the DTO date format,
            // and formatted again with the display date format, so the status text uses the
            // display date format.
            final Date startDate =
                    dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(range.getStart()));
            final Date endDate =
                    dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(range.getEnd()));
            final String start = rangeDateFormat.format(startDate);
            final String end = rangeDateFormat.format(endDate);
            final String text =
                    messages.timesliceStatusmessage(timeSliceDTO.getName(),
                                                    start, end);
            mainDisplay.getStatusMessage().setText(text);
        }
    }

    /**
     * Recomputes the enabled state of every toolbar button from the map entry, the available range
     * and the current selection. It is called after selection, model, map-entry and range changes,
     * and after history changes.
     */
    private void updateUI() {
        // The map counts as writable when there is no map entry or it is not published; every
        // editing button requires this.
        final boolean writable =
                ((mapEntry.getValue() == null)
                        || (!mapEntry.getValue().isPublished()));

        if (availableRange == null) {
            getView().getNewEnable().setEnabled(false);
        } else {
            getView().getNewEnable().setEnabled(writable);
        }

        final Set<TimeSliceDTO> selset = selectionModel.getSelectedSet();

        // Remove needs a non-empty selection that holds no child slice, so only top-level slices
        // can be removed from here.
        getView().getRemoveEnable().setEnabled(writable && !selset.isEmpty()
                && !hasSubliceSelection());

        // True for exactly one selected slice, or for several selected slices that are all
        // children. For example, two children selected gives true, while one parent and one child
        // gives false because the parent is top-level.
        final boolean isSinlgeSelected = (selset.size() == 1)
                || ((selset.size() > 1) && !hasParentSelection());

        getView().getNewGroupEnable().setEnabled(writable && isSinlgeSelected);
        getView().getEditEnable().setEnabled(writable && isSinlgeSelected);
        getView().getCloneEnable().setEnabled(writable && !selset.isEmpty());
        // Remove All only needs at least one slice in the collection, not a selection.
        getView().getRemoveAllEnable().setEnabled(writable && (timeSlices.size() >= 1));
    }

    /**
     * True as soon as any selected slice has a parent, that is, it is a child of an expanded
     * slice.
     */
    private boolean hasSubliceSelection() {
        for (final TimeSliceDTO slice : selectionModel.getSelectedSet()) {
            if (slice.getParent() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any selected slice has no parent, that is, it is a top-level slice.
     */
    private boolean hasParentSelection() {
        for (final TimeSliceDTO slice : selectionModel.getSelectedSet()) {
            if (slice.getParent() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wires the view, the model and the event bus. It must run after the constructor's fields
     * exist, since every handler here reads them.
     */
    @Override
    protected void onBind() {
        dataProvider.addDataDisplay(getView().getData());
        // From here on the collection and the table share one list, so loading, deleting or
        // sorting slices is reflected in the rows the view draws.
        timeSlices.setBackingList(dataProvider.getList());

        getView().getSortHandlers().addColumnSortHandler(sortHandler);

        getEventBus().addHandler(DocSelectionEvent.TYPE, this);
        // After any change to the collection, the previously expanded slice is collapsed and
        // expanded again by id so its child rows are rebuilt from the new data. Then the table is
        // refreshed, the selection is cleared and the buttons are updated.
        timeSlices
                .addModelChangedHandler(new ModelChangedHandler<TimeSliceDTO>() {
                    @Override
                    public void onModelChanged(
                            ModelChangedEvent<TimeSliceDTO> event) {
                        final TimeSliceDTO expandedItem =
                                layout.getTreeManager()
                                        .getExpandedTimeSlice();
                        layout.getTreeManager().collapseExpandedItem(dataProvider,
                                                                     false);
                        // The expanded slice is reset before re-expanding, and set back
                        // afterwards, so the tree manager's record matches the rows that are
                        // actually shown.
                        layout.getTreeManager().setExpandedTimeSlice(null);
                        if (expandedItem != null) {
                            if (mapEntry.getValue().isPublished()) {
                                layout.getTreeManager().expandItemById(expandedItem.getId(),
                                                                       dataProvider, false,
                                                                       true, true);
                            } else {
                                layout.getTreeManager().expandItemById(expandedItem.getId(),
                                                                       dataProvider, false,
                                                                       false, false);
                            }

                            layout.getTreeManager().setExpandedTimeSlice(expandedItem);
                        }
                        dataProvider.refresh();
                        selectionModel.clear();

                        updateUI();
                    }
                });


        // Fetches the date range covered by the documents; only after it arrives can the New
        // button become enabled.
        dispatcher.execute(new QueryDocTimeRange(),
                           new AsyncCallback<QueryDocTimeRangeResult>() {
                               @Override
                               public void onFailure(
                                       Throwable caught) {
                                   getEventBus()
                                           .fireEvent(new ServerErrorEvent(
                                                   caught));
                               }

                               @Override
                               public void onSuccess(
                                       QueryDocTimeRangeResult result) {
                                   availableRange = result.getRange();
                                   updateUI();
                               }
                           });

        // Reacts when the tree manager's expanded-item value changes. Nothing happens if the new
        // value is the slice already expanded. Otherwise the current expansion is collapsed, the
        // new slice (if any) is expanded by id, and it is recorded as the expanded slice. A null
        // value therefore only collapses.
        layout.getTreeManager().getExpandedItem().addValueChangeHandler(new ValueChangeHandler<TimeSliceDTO>() {
            @Override
            public void onValueChange(
                    ValueChangeEvent<TimeSliceDTO> event) {
                if (event.getValue() != layout.getTreeManager().getExpandedTimeSlice()) {
                    if (layout.getTreeManager().getExpandedTimeSlice() != null) {
                        layout.getTreeManager().collapseExpandedItem(dataProvider,
                                                                     false);
                    }

                    if (event.getValue() != null) {
                        layout.getTreeManager().collapseExpandedItem(dataProvider,
                                                                     false);
                        if (mapEntry.getValue().isPublished()) {
                            layout.getTreeManager().expandItemById(event.getValue().getId(),
                                                                   dataProvider, false, true,
                                                                   true);
                        } else {
                            layout.getTreeManager().expandItemById(event.getValue().getId(),
                                                                   dataProvider, false, false,
                                                                   false);
                        }
                    }
                    layout.getTreeManager().setExpandedTimeSlice(event.getValue());
                }
            }
        });

        // Creates a new unsaved slice with the default name and both timestamps set to now, makes
        // it the collection's current item, and opens the edit popup on it.
        getView().getNewButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                TimeSliceDTO slice = new TimeSliceDTO();
                slice.setName(messages.timeSliceTableNewTimeSlice());

                // Set time of creation
                final Date today = new Date();
                slice.setModifiedTimestamp(today.getTime());
                slice.setCreateTimestamp(today.getTime());
                timeSlices.setCurrent(slice);
                addToPopupSlot(editPresenter);
            }
        });

        // After confirmation, each selected slice is opened as a new browser state in its own
        // window. The slices are sorted by date range, and the first window opens 10 ms later,
        // with each later one following stateCloneRate ms after the previous.
        getView().getCloneButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                final Set<TimeSliceDTO> selset =
                        selectionModel.getSelectedSet();

                confirmPresenter.init(messages.confirmTimeSliceStateCloneCaption(),
                                      messages.confirmTimeSliceStateClone(selset.size()),
                                      new ConfirmCallback() {
                                          @Override
                                          public void onSuccess(
                                                  Boolean result) {
                                              if (result) {
                                                  String url =
                                                          Window.Location.getHref();
                                                  // The selected set is copied into a list so that the
                                                  // timer can consume the slices one per run in sorted
                                                  // order, independent of later selection changes.
                                                  final ArrayList<TimeSliceDTO> slices =
                                                          new ArrayList<TimeSliceDTO>(selset);
                                                  Collections.sort(slices,
                                                                   new Comparator<TimeSliceDTO>() {
                                                                       @Override
                                                                       public int compare(
                                                                               TimeSliceDTO o1,
                                                                               TimeSliceDTO o2) {
                                                                           return o1.getDateRange().compareTo(o2.getDateRange());
                                                                       }
                                                                   });
                                                  Timer cloneTimer =
                                                          new Timer() {
                                                              @Override
                                                              public void run() {
                                                                  if (!slices.isEmpty()) {
                                                                      final TimeSliceDTO slice =
                                                                              slices.get(0);
                                                                      // A child slice is labelled with its parent's name,
                                                                      // " - ", and its own name, for example "Q1 -
                                                                      // January"; a top-level slice uses just its name.
                                                                      final String label =
                                                                              (slice.getParent()
                                                                               != null) ? slice.getParent().getName()
                                                                                       + " - " + slice.getName() : slice.getName();
                                                                      slices.remove(0);
                                                                      // The regular expression splits the current href at
                                                                      // the last "#" followed by "dr=". It inserts
                                                                      // "&arp=false&tl=" and the URL-encoded label before
                                                                      // that fragment, and replaces the run of digits,
                                                                      // commas and dashes after "dr=" with the slice's
                                                                      // date range string. If the href has no such
                                                                      // fragment, replaceAll leaves it unchanged.
                                                                      String cloneUrl =
                                                                              url.replaceAll("^(.*)(#.*dr=)([0-9,-]+)(.*)$",
                                                                                             "$1&arp=false&tl=" + URL.encode(label) + "$2"
                                                                                                     + slice.getDateRange() + "$4");
                                                                      Window.open(cloneUrl,
                                                                                  "_blank",
                                                                                  null);
                                                                      // Each run that opens a window sets the timer to
                                                                      // repeat at stateCloneRate, so the remaining slices
                                                                      // are opened at that interval.
                                                                      scheduleRepeating(stateCloneRate);
                                                                  }
                                                              }
                                                          };
                                                  cloneTimer.schedule(10);
                                              }
                                          }
                                      });
                addToPopupSlot(confirmPresenter);
            }
        });

        getView().getEditButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Edit opens the popup on the first slice of the selected set; the assertion
                // states that exactly one slice is expected to be selected.
                assert selectionModel.getSelectedSet().size() == 1;
                TimeSliceDTO slice =
                        selectionModel.getSelectedSet().iterator().next();
                timeSlices.setCurrent(slice);
                addToPopupSlot(editPresenter);
            }
        });

        getView().getNewGroupButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The event carries no selection and the TIMESLICES source, which is the source
                // onDocSelection checks before it opens the group editor.
                getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.TIMESLICES));
            }
        });


        // Multiselect is set up and the selection handler is registered before the Remove and LED
        // handlers below, which both clear the selection.
        selectionModel.enableMultiselect(false, false);
        selectionModel.addSelectionChangeHandler(this);

        getView().getRemoveButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                confirmPresenter.init(messages.confirmTimeSliceDeleteCaption(),
                                      messages.confirmTimeSliceDelete(),
                                      new ConfirmCallback() {
                                          @Override
                                          public void onSuccess(
                                                  Boolean result) {
                                              if (result) {
                                                  // If the expanded slice is among those to be
                                                  // deleted, it is collapsed first so its child rows
                                                  // leave the table before the parent is deleted.
                                                  if ((layout.getTreeManager().getExpandedTimeSlice() != null)
                                                          && selectionModel
                                                          .isSelected(layout.getTreeManager()
                                                          .getExpandedTimeSlice())) {
                                                      layout.getTreeManager().collapseExpandedItem(dataProvider,
                                                                                                   false);
                                                  }
                                                  ThemescapeAnalytics.trackEvent("di-themescape-time-slice",
                                                                                 "deleted");
                                                  deleteSelectedTimeSlices();
                                              }
                                          }
                                      });
                addToPopupSlot(confirmPresenter);
            }
        });

        // Clicking the "time slices selected" indicator clears the whole selection;
        // stopPropagation keeps the click from also reaching handlers on enclosing widgets.
        mainDisplay.getTimeSlicesSelectedLedClick().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                ThemescapeAnalytics.trackEvent("di-themescape-time-slice",
                                               "unselected-all");
                selectionModel.clear();
                event.stopPropagation();
            }
        });

        getView().getRemoveAll().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                confirmPresenter.init(messages.confirmTimeSliceDeleteCaption(),
                                      messages.confirmTimeSliceDeleteAll(),
                                      new ConfirmCallback() {
                                          @Override
                                          public void onSuccess(
                                                  Boolean result) {
                                              if (result) {
                                                  ThemescapeAnalytics.trackEvent("di-themescape-time-slice",
                                                                                 "deleted-all");
                                                  deleteAllTimeSlices();
                                              }
                                          }
                                      });
                addToPopupSlot(confirmPresenter);
            }
        });

        // The published state can change with the map entry, so the buttons are recomputed on
        // every change.
        mapEntry.addValueChangeHandler(new ValueChangeHandler<MapEntryDTO>() {
            @Override
            public void onValueChange(
                    ValueChangeEvent<MapEntryDTO> event) {
                updateUI();
            }
        });
    }

    /**
     * Copies the ids of the selected slices into an array in the set's iteration order; this must
     * run before the selection is cleared.
     */
    private int[] getSelectedIdsInArray() {
        final int[] sel = new int[selectionModel.getSelectedSet().size()];
        int index = 0;
        for (final TimeSliceDTO slice : selectionModel.getSelectedSet()) {
            sel[index++] = slice.getId();
        }
        return sel;
    }

    /**
     * Copies the id of every row currently in the data provider's list into an array.
     */
    private int[] getAllSliceIds() {
        final int[] ids = new int[dataProvider.getList().size()];
        int index = 0;
        for (final TimeSliceDTO slice : dataProvider.getList()) {
            ids[index++] = slice.getId();
        }
        return ids;
    }

    /**
     * Deletes the selected slices on the server through the collection. The ids are read before
     * clear(), because clearing empties the selected set that supplies them.
     */
    private void deleteSelectedTimeSlices() {
        if (selectionModel.getSelectedSet().isEmpty()) {
            return;
        }

        final int[] ids = getSelectedIdsInArray();

        selectionModel.clear();
        timeSlices.delete(ids, mainDisplay);
    }

    /**
     * Deletes every slice in the table. The selection and the expansion state are reset first, so
     * that no state points at rows that are being removed. The empty-table text is blanked at the
     * end. Nothing happens when the collection is already empty.
     */
    private void deleteAllTimeSlices() {
        if (timeSlices.size() == 0) {
            // nothing to do
            return;
        }
        final int[] ids = getAllSliceIds();
        selectionModel.clear();
        layout.getTreeManager().setExpandedTimeSlice(null);
        layout.getTreeManager().getExpandedItem().setValue(null);
        timeSlices.delete(ids, mainDisplay);
        getView().getEmptyTableText().setText("");
    }

    /**
     * Turns a table selection into the query options' time-slice selection. Exactly one selected
     * slice gives its id and range, and no selection or several selected slices give null. The
     * buttons are updated first, and an empty selection also sets the "no time slice selected"
     * status text.
     */
    @Override
    public void onSelectionChange(SelectionChangeEvent event) {
        final Set<TimeSliceDTO> selset = selectionModel.getSelectedSet();
        updateUI();

        // Update query options
        final TimeSliceSelection selection;
        if (selset.isEmpty()) {
            selection = null;
            mainDisplay.getStatusMessage().setText(messages.noTimeSliceSelected());
        } else if (selset.size() == 1) {
            // Activate this time slice
            final TimeSliceDTO slice = selset.iterator().next();
            selection = new TimeSliceSelection(slice.getId(), slice.getDateRange());
        } else {
            selection = null;
        }
        // A slice restored from the query options (the URL, Back) is already in force: only its
        // status is shown, as re-sending the current selection would replace the one asked for.
        final TimeSliceSelection inForce = queryOptions.getValue().getTimeSliceSelection();
        if (selection == null ? inForce == null : selection.equals(inForce)) {
            updateStatusMessage();
            return;
        }
        // A new QueryOptions is built from the current value and then set with events fired, so
        // listeners are notified of a change.
        final QueryOptions options =
                new QueryOptions(queryOptions.getValue(), false, true);

        // With events fired, the new options reach every value-change listener; afterwards a
        // ChangeSelectionEvent with the current content-item selection and the UI source is
        // posted.
        options.setTimeSliceSelection(selection);
        queryOptions.setValue(options, true);
        final Selection currentSelection = contentItemSelectionModel.getCurrentSelection();
        getEventBus().fireEvent(new ChangeSelectionEvent(currentSelection, Selection.Source.UI));
    }

    @Override
    protected void onUnbind() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Places this table's widget into the main display.
     */
    protected void revealDisplay() {
        mainDisplay.revealWidget(getView().asWidget());
    }

    /**
     * Runs for every document selection: it refreshes the status text and records an analytics
     * event. When the selection came from the time slices and exactly one slice is selected, it
     * loads the group editor asynchronously, fetches the groups, and opens the editor on a new
     * selection group named after that slice.
     */
    @Override
    public void onDocSelection(DocSelectionEvent event) {
        updateStatusMessage();
        ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "selected");
        if (event.getSelectionSource() == Selection.Source.TIMESLICES
                && selectionModel.getSelectedSet().size() == 1) {
            final TimeSliceDTO slice =
                    selectionModel.getSelectedSet().iterator().next();
            final String timeSliceName = slice.getName();
            // The slice name is kept in a final local so the nested callbacks can read it after
            // the selection may have changed.
            final String name = timeSliceName;
            editGroupPresenter.get(new AsyncCallback<PresenterWidget>() {
                @Override
                public void onFailure(Throwable caught) {
                    getEventBus().fireEvent(new ServerErrorEvent(caught));
                }

                @Override
                public void onSuccess(final PresenterWidget presenter) {
                    groups.fetchAll(getView(), new Callback<List<GroupDTO>, Throwable>() {
                        @Override
                        public void onFailure(Throwable reason) {
                            getEventBus().fireEvent(new ServerErrorEvent(reason));
                        }

                        @Override
                        public void onSuccess(List<GroupDTO> result) {
                            final GroupDTO newGroup = new GroupDTO();
                            final Date now = new Date();
                            newGroup.setType(GroupDTO.GroupType.SELECTION);
                            newGroup.setName(name);
                            newGroup.setCreateTimestamp(now.getTime());
                            newGroup.setModifiedTimestamp(now.getTime());

                            // The parent id stays 0 unless the content set from the parameters is
                            // PAT content and a group with MANUAL creation type exists; in that
                            // case the first such group in the collection becomes the parent.
                            int parentID = 0;

                            final String contentSet = params.get("content", null);
                            // For PAT content, use the manual group as parent
                            for (final GroupDTO group : groups) {
                                if (group.getCreationType() != null) {
                                    if (ContentUtils.isPat(contentSet)) {
                                        if (group.getCreationType().equals(GroupDTO.GroupCreationType.MANUAL)) {
                                            parentID = group.getId(); //ManualGroup ID for this context
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // Map entries with a version above 7 give the new group the MANUAL
                            // creation type; older versions leave the creation type unset.
                            if ((mapEntry.getValue().getVersion() > 7)) {
                                newGroup.setCreationType(GroupDTO.GroupCreationType.MANUAL);
                            }

                            newGroup.setParentId(parentID);

                            // The new group becomes the current item of the groups collection
                            // before the editor popup is shown, so the editor opens on this new
                            // group.
                            groups.setCurrent(newGroup);
                            addToPopupSlot(presenter);
                        }
                    });
                }
            });
        }
    }
}
