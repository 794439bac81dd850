/*
 * Drives a dialog that creates or edits a time slice: a named document date range that can be
 * auto-sliced by decade, year or month and can be published. onReveal takes the current slice from
 * the shared collection, asks the server for the overall document date range, fills the view from
 * both and only then shows it. Changes to the date pickers re-query the document count for the
 * chosen range, and every change calls updateUI to recompute which controls are enabled. The OK
 * handler validates the input and saves either the edited top-level slice or, for a slice with a
 * parent, a copy of the parent carrying its updated list of published children. The saving flag,
 * the busy state and the disabled OK button together keep a single save chain in flight.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.mvp.common.AlertBoxPresenter;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRange;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRangeResult;
import com.selririx.themescape.shared.rpc.QueryDocTimeRange;
import com.selririx.themescape.shared.rpc.QueryDocTimeRangeResult;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Singleton, so one instance and its timeSlice, availableRange and saving state serve every
 * opening of the dialog; onReveal reinitialises them each time.
 */
@Singleton
public class EditTimeSlicePresenter extends PresenterWidget<EditTimeSliceDisplay> {

    private final static NumberFormat MONTH_FORMAT = NumberFormat.getFormat("00");
    private final static DateTimeFormat DATE_FORMAT = DateTimeFormat.getFormat("yyyyMMdd");
    private final DispatchAsync dispatcher;
    private final UIMessages messages;
    private final Resources res;
    /**
     * Shared slice collection: getCurrent supplies the slice to edit, getById tells an existing
     * slice from a new one, and save sends a DTO and reports the stored result.
     */
    private final DTOCollection<TimeSliceDTO> timeSlices;
    /**
     * Formats the overall available range for the range label.
     */
    private final DateTimeFormat rangeDateFormat;
    /**
     * Formats the create and modified timestamps shown in the dialog.
     */
    private final DateTimeFormat objectTimeFormat;
    /**
     * Converts between Date values and the numeric day values held in DateRange, in both
     * directions.
     */
    private final DateTimeFormat dtoDateFormat;
    private final AlertBoxPresenter alertBoxPresenter;
    final DTOSelectionModel<TimeSliceDTO> selectionModel;
    /**
     * Slice being edited, set in onReveal; a non-null parent marks a child slice whose only
     * editable field is the publish flag.
     */
    private TimeSliceDTO timeSlice;
    /**
     * Overall document date range from the server; null until that query answers or when no valid
     * dates exist, and while null every range fails isValidRange.
     */
    private DateRange availableRange;
    /**
     * True while a save chain is running; reset on every failure and by onReveal, but left set
     * after success until the next reveal.
     */
    private boolean saving = false;
    private final TimeSliceGridColumnLayout layout;
    /**
     * Produces the published child ids for an auto-sliced slice from that slice's fields.
     */
    private ChildIdGenerator idgen;

    /**
     * Only stores the injected collaborators; handlers are attached in onBind and the view is
     * filled in onReveal.
     */
    @Inject
    public EditTimeSlicePresenter(UIMessages messages,
                                  Resources res,
                                  EditTimeSliceDisplay display,
                                  DTOCollection<TimeSliceDTO> timeSlices,
                                  AlertBoxPresenter alertBoxPresenter,
                                  @Named("DocDateFormat") DateTimeFormat rangeDateFormat,
                                  @Named("ObjectTimeFormat") DateTimeFormat objectTimeFormat,
                                  @Named("DTODocDateFormat") DateTimeFormat dtoDateFormat,
                                  EventBus eventBus,
                                  DTOSelectionModel<TimeSliceDTO> selectionModel,
                                  TimeSliceGridColumnLayout layout,
                                  ChildIdGenerator idgen,
                                  DispatchAsync dispatcher) {
        super(eventBus, display);
        this.timeSlices = timeSlices;
        this.messages = messages;
        this.res = res;
        this.dispatcher = dispatcher;
        this.rangeDateFormat = rangeDateFormat;
        this.objectTimeFormat = objectTimeFormat;
        this.dtoDateFormat = dtoDateFormat;
        this.selectionModel = selectionModel;
        this.alertBoxPresenter = alertBoxPresenter;
        this.idgen = idgen;
        this.layout = layout;
    }

    /**
     * Returns true only when both ranges exist, start is not after end, and both ends fall inside
     * availableRange inclusive. Example: with an available range of 20000101..20101231, the range
     * 20050101..20041231 fails because start > end, and 19991231..20050101 fails because start
     * lies before the available start.
     */
    private boolean isValidRange(DateRange range) {
        if (range != null && availableRange != null) {
            int startRange = availableRange.getStart();
            int endRange = availableRange.getEnd();
            int start = range.getStart();
            int end = range.getEnd();
            return start <= end
               &&  start >= startRange
               &&  start <= endRange
               &&  end >= startRange
               &&  end <= endRange
               &&  startRange <= start
               &&  startRange <= end
               &&  endRange >= start
               &&  endRange >= end;
        }
        // A null display range (either picker empty) or an unknown available range always counts
        // as invalid.
        return false;
    }

    /**
     * Reads both pickers and returns null if either is empty, so callers must treat null as
     * invalid rather than as an open range.
     */
    private DateRange getDisplayDateRange() {
        Date startDate = getView().getStartDate().getValue();
        if (startDate == null) {
            return null;
        }
        Date endDate = getView().getEndDate().getValue();
        if (endDate == null) {
            return null;
        }
        // The same format parses DocumentDTO.toYYYYMMDD output in onReveal, so these ints use the
        // same encoding as availableRange and can be compared numerically; Integer.parseInt throws
        // if the formatted text is not all digits.
        int start = Integer.parseInt(dtoDateFormat.format(startDate));
        int end = Integer.parseInt(dtoDateFormat.format(endDate));
        return new DateRange(start, end);
    }

    /**
     * Asks the server for the number of documents in the picked range, but only when the range is
     * valid; for an invalid range no request is sent and the previous count stays on screen.
     */
    private void updateDocCountFromRange() {
        final DateRange displayRange = getDisplayDateRange();
        if (isValidRange(displayRange)) {
            dispatcher.execute(new QueryDocCountForDateRange(displayRange),
                               new AsyncCallback<QueryDocCountForDateRangeResult>() {
                @Override
                public void onFailure(Throwable caught) {
                    EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(caught));
                }

                @Override
                public void onSuccess(QueryDocCountForDateRangeResult result) {
                    // A successful count also clears any invalid-range message, since the range
                    // that produced it was valid.
                    getView().getSize().setText(messages.exactDocCount(result.getCount()));
                    getView().getInvalidRangeMessage().setText("");
                }
            });
        }
    }

    /**
     * Attaches the view handlers once; each field change re-runs updateUI so the enabled state of
     * the controls and of OK follows the current input.
     */
    @Override
    protected void onBind() {
        getView().getTimeSliceName().addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                updateUI();
            }
        });
        getView().getCheckBoxAutoSlice().addValueChangeHandler(new ValueChangeHandler() {
            @Override
            public void onValueChange(ValueChangeEvent event) {
                updateUI();
            }
        });
        getView().getCheckBoxManualSize().addValueChangeHandler(new ValueChangeHandler() {
            @Override
            public void onValueChange(ValueChangeEvent event) {
                updateUI();
            }
        });
        // A date change must refresh the document count as well as the enabled state, because the
        // count depends on the range.
        getView().getStartDate().addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                updateDocCountFromRange();
                updateUI();
            }
        });
        getView().getEndDate().addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                updateDocCountFromRange();
                updateUI();
            }
        });
        // OK handling has two paths: a slice with a parent only toggles its own published state
        // inside the parent, while a top-level slice is validated and saved in full.
        getView().getOkButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // An id found in the collection counts as an edit; otherwise it is a creation, and
                // the interval checked below tags which auto-slice kind was created.
                if (timeSlices.getById(timeSlice.getId()) != null) {
                    ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "edited");
                    if (!timeSlice.isPublished() && getView().getPublishCheckBox().getValue()) {
                        ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "published");
                    }
                } else {
                    ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "created");
                    if (getView().getPublishCheckBox().getValue()) {
                        ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "published");
                    }
                    if (getView().getCheckBoxAutoSlice().getValue()) {
                        if (getView().getRadioIntervalDecade().getValue()) {
                            ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "created-decade");
                        } else if (getView().getRadioIntervalAnnual().getValue()) {
                            ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "created-annual");
                        } else {
                            ThemescapeAnalytics.trackEvent("di-themescape-time-slice", "created-month");
                        }
                    }
                }
                // Child path: the child itself is not sent to the server; only a copy of its
                // parent with a rewritten published-children list is saved.
                if (timeSlice.getParent() != null) {
                    boolean childPublishVal = getView().getPublishCheckBox().getValue();
                    timeSlice.setPublished(childPublishVal);
                    TimeSliceDTO parent = timeSlice.getParent();
                    // the parent's published list holds child ids negated
                    LinkedList<Integer> publishedChildrenIds = new LinkedList<Integer>();
                    int[] publishedChildrenOld = parent.getPublishedChildrenIds();
                    // Copies every entry except this child's negated id, then appends it again if
                    // the box is checked. Example: old list [-5, -7], child id 7, box unchecked
                    // gives [-5]; box checked gives [-5, -7].
                    for (int i = 0; i < publishedChildrenOld.length; i++) {
                        if (-timeSlice.getId() != publishedChildrenOld[i]) {
                            publishedChildrenIds.add(publishedChildrenOld[i]);
                        }
                    }
                    if (childPublishVal) {
                        publishedChildrenIds.add(-timeSlice.getId());
                    }
                    // Builds a fresh DTO from the parent's fields so that only the children list,
                    // the published flag and the modified timestamp change.
                    TimeSliceDTO saved = new TimeSliceDTO();
                    saved.setPublishedChildrenIds(toArray(publishedChildrenIds));
                    saved.setIntervalMonths(parent.getIntervalMonths());
                    saved.setSpanMonths(parent.getSpanMonths());
                    saved.setId(parent.getId());
                    saved.setDateRange(parent.getDateRange());
                    saved.setName(parent.getName());
                    // The parent becomes published once any child is published and is never
                    // unpublished here if it already was; it is set to false only when the list is
                    // empty and the parent was not published.
                    if (publishedChildrenIds.size() > 0 || parent.isPublished()) {
                        parent.setPublished(true);
                    } else {
                        parent.setPublished(false);
                    }
                    saved.setPublished(parent.isPublished());
                    Date today = new Date();
                    saved.setCreateTimestamp(parent.getCreateTimestamp());
                    saved.setModifiedTimestamp(today.getTime());
                    // Busy state and the disabled OK button are set before the guard, so a
                    // repeated click while saving still shows busy and then returns without a
                    // second save.
                    getView().getBusyState().setValue(true);
                    getView().getOkEnabled().setEnabled(false);
                    if (saving) {
                        return;
                    }
                    saving = true;
                    timeSlices.save(saved, getView(), new QueryHandler<TimeSliceDTO>() {

                        @Override
                        public void onFailure(Throwable e) {
                            saving = false;
                            getView().getOkEnabled().setEnabled(true);
                            getView().getBusyState().setValue(false);
                            EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(e));
                        }

                        @Override
                        public void onResult(List<TimeSliceDTO> results) {
                            getView().getOkEnabled().setEnabled(true);
                            getView().getBusyState().setValue(false);
                            getView().hide();
                            // Selects the first returned slice so the rest of the application
                            // moves to the saved parent.
                            selectionModel.setSelected(results.get(0), true, true);
                        }
                        
                        @Override
                        public boolean isCancelled() {
                            return false;
                        }
                    });
                } else {
                    // Top-level path: the name is checked first, then the range, and only then is
                    // a DTO built.
                    final DateRange displayRange = getDisplayDateRange();
                    // Trimming means a name made only of spaces is rejected here even though
                    // updateUI enables OK for any non-empty text.
                    if (getView().getTimeSliceName().getValue().trim().isEmpty()) {
                        alertBoxPresenter.init(res.alert(),
                                               messages.optionsInvalidValueCaption(),
                                               messages.editTimesliceRequired());
                        addToPopupSlot(alertBoxPresenter);
                    } else if (isValidRange(displayRange)) {
                        TimeSliceDTO saved = new TimeSliceDTO();
                        // Auto-slicing sets interval and span to the same month count: 120 for
                        // decade, 12 for annual, 1 otherwise; the size radios are not read here.
                        if (getView().getCheckBoxAutoSlice().getValue()) {
                            if (getView().getRadioIntervalDecade().getValue()) {
                                saved.setIntervalMonths(120);
                                saved.setSpanMonths(120);
                            } else if (getView().getRadioIntervalAnnual().getValue()) {
                                saved.setIntervalMonths(12);
                                saved.setSpanMonths(12);
                            } else {
                                saved.setIntervalMonths(1);
                                saved.setSpanMonths(1);
                            }
                        }
                        saved.setId(timeSlice.getId());
                        // An id of 0 marks a slice that the server has not stored yet.
                        final boolean newItem = timeSlice.getId() == 0;
                        saved.setDateRange(displayRange);
                        saved.setName(getView().getTimeSliceName().getValue().trim());
                        saved.setPublished(getView().getPublishCheckBox().getValue());
                        // Child ids are generated only for a published slice with one of the three
                        // auto-slice intervals; a new slice has no id yet, so it gets an empty
                        // list now and real ids after the first save.
                        if (saved.isPublished() && (saved.getIntervalMonths() == 1 || saved.getIntervalMonths() == 12 || saved.getIntervalMonths() == 120)) {
                            if (!newItem) {
                                saved.setPublishedChildrenIds(idgen.getChildIds(saved));
                            } else {
                                saved.setPublishedChildrenIds(new int[0]);
                            }
                        } else {
                            saved.setPublishedChildrenIds(new int[0]);
                        }
                        Date today = new Date();
                        saved.setCreateTimestamp(timeSlice.getCreateTimestamp());
                        saved.setModifiedTimestamp(today.getTime());
                        getView().getBusyState().setValue(true);
                        getView().getOkEnabled().setEnabled(false);
                        if (saving) {
                            return;
                        }
                        saving = true;
                        // Existing slice: a single save, then close the dialog and select the
                        // stored result.
                        if (!newItem) {
                            timeSlices.save(saved, getView(), new QueryHandler<TimeSliceDTO>() {
                                
                                @Override
                                public void onFailure(Throwable e) {
                                    saving = false;
                                    getView().getOkEnabled().setEnabled(true);
                                    getView().getBusyState().setValue(false);
                                    EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(e));
                                }
                                
                                @Override
                                public void onResult(List<TimeSliceDTO> results) {
                                    getView().getOkEnabled().setEnabled(true);
                                    getView().getBusyState().setValue(false);
                                    getView().hide();
                                    selectionModel.setSelected(results.get(0), true, true);
                                }
                                
                                @Override
                                public boolean isCancelled() {
                                    return false;
                                }
                            });
                        } else {
                            // a new auto-sliced item needs its id before child ids can be generated, so save twice
                            timeSlices.save(saved, getView(), new QueryHandler<TimeSliceDTO>() {
                                
                                @Override
                                public void onFailure(Throwable e) {
                                    saving = false;
                                    getView().getOkEnabled().setEnabled(true);
                                    getView().getBusyState().setValue(false);
                                    EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(e));
                                }
                                
                                @Override
                                public void onResult(List<TimeSliceDTO> results) {
                                    // The first save returns the stored slice, whose id the child
                                    // ids can now be based on.
                                    TimeSliceDTO slice_saved = results.get(0);
                                    // A non-auto-sliced new slice needs no second save, so the
                                    // dialog closes with the first result.
                                    if (saved.getIntervalMonths() == 1 || saved.getIntervalMonths() == 12 || saved.getIntervalMonths() == 120) {
                                        if (saved.isPublished()) {
                                            slice_saved.setPublishedChildrenIds(idgen.getChildIds(slice_saved));
                                        } else {
                                            slice_saved.setPublishedChildrenIds(new int[0]);
                                        }
                                        timeSlices.save(slice_saved, getView(), new QueryHandler<TimeSliceDTO>() {
                                            
                                            @Override
                                            public void onFailure(Throwable e) {
                                                saving = false;
                                                getView().getOkEnabled().setEnabled(true);
                                                getView().getBusyState().setValue(false);
                                                EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(e));
                                            }
                                            
                                            @Override
                                            public void onResult(List<TimeSliceDTO> results) {
                                                getView().getOkEnabled().setEnabled(true);
                                                getView().getBusyState().setValue(false);
                                                getView().hide();
                                                selectionModel.setSelected(results.get(0), true, true);
                                            }
                                            
                                            @Override
                                            public boolean isCancelled() {
                                                return false;
                                            }
                                        });
                                    } else {
                                        getView().getOkEnabled().setEnabled(true);
                                        getView().getBusyState().setValue(false);
                                        getView().hide();
                                        selectionModel.setSelected(slice_saved, true, true);
                                    }
                                }
                                
                                @Override
                                public boolean isCancelled() {
                                    return false;
                                }
                            });
                        }
                    } else {
                        // Reached when the range is missing, reversed or outside the available
                        // range; the count shows 0 and an alert explains the range error.
                        getView().getSize().setText("0");
                        alertBoxPresenter.init(res.alert(),
                                               messages.optionsInvalidValueCaption(),
                                               messages.editTimeSliceOutOfDateRange());
                        addToPopupSlot(alertBoxPresenter);
                    }
                }
            }
        });

        getView().getCancelButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                getView().hide();
            }
        });

    }

    @Override
    protected void onUnbind() {
        // Unbinding is never supported for this presenter.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Resets the save guard and OK button before loading, because the singleton may keep saving
     * set from an earlier successful save.
     */
    @Override
    protected void onReveal() {
        saving = false;
        getView().getOkEnabled().setEnabled(true);
        // The slice to edit is whatever the collection marks as current at reveal time.
        timeSlice = timeSlices.getCurrent();
        // The view is filled and shown only in onSuccess; if the range query fails, a server error
        // event fires and the dialog stays hidden.
        dispatcher.execute(new QueryDocTimeRange(), new AsyncCallback<QueryDocTimeRangeResult>() {

            @Override
            public void onFailure(Throwable e) {
                EditTimeSlicePresenter.this.getEventBus().fireEvent(new ServerErrorEvent(e));
            }

            @Override
            public void onSuccess(QueryDocTimeRangeResult result) {
                availableRange = result.getRange();
                // With no valid dates both pickers are cleared, and the name field is left
                // unchanged in this branch.
                if (availableRange == null) {
                    getView().getRange().setText(messages.editTimeSliceNoValidDates());
                    getView().getStartDate().setValue(null);
                    getView().getEndDate().setValue(null);
                } else {
                    // Converts the numeric range ends to Date via the yyyyMMdd text from
                    // DocumentDTO, then reformats them for display.
                    Date startDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(availableRange.getStart()));
                    Date endDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(availableRange.getEnd()));
                    String start = rangeDateFormat.format(startDate);
                    String end = rangeDateFormat.format(endDate);
                    getView().getRange().setText(start + " " + messages.editTimeSliceTo() + " " + end);
                    getView().getTimeSliceName().setValue(timeSlice.getName());
                    // A slice without its own range starts with the whole available range;
                    // otherwise its stored range is shown.
                    if (timeSlice.getDateRange() == null) {
                        getView().getStartDate().setValue(startDate);
                        getView().getEndDate().setValue(endDate);
                    } else {
                        Date sliceStart = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(timeSlice.getDateRange().getStart()));
                        Date sliceEnd = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(timeSlice.getDateRange().getEnd()));
                        getView().getStartDate().setValue(sliceStart);
                        getView().getEndDate().setValue(sliceEnd);
                    }
                }
                // A child slice shows its parent's timestamps, matching the child path of the OK
                // handler, which saves the parent.
                if (timeSlice.getParent() != null) {
                    getView().getModDate().setText(objectTimeFormat.format(new Date(timeSlice.getParent().getModifiedTimestamp())));
                    getView().getCreateDate().setText(objectTimeFormat.format(new Date(timeSlice.getParent().getCreateTimestamp())));
                } else {
                    getView().getModDate().setText(objectTimeFormat.format(new Date(timeSlice.getModifiedTimestamp())));
                    getView().getCreateDate().setText(objectTimeFormat.format(new Date(timeSlice.getCreateTimestamp())));
                }
                getView().getPublishCheckBox().setValue(timeSlice.isPublished());
                // Called after the pickers are set so the count reflects the range just loaded.
                updateDocCountFromRange();
                int interval = timeSlice.getIntervalMonths();
                int span = timeSlice.getSpanMonths();
                // A non-zero interval or span means the matching option was chosen when the slice
                // was saved.
                getView().getCheckBoxAutoSlice().setValue(interval != 0);
                getView().getCheckBoxManualSize().setValue(span != 0);
                // Any interval other than 120, 12 or 1 (including 0) falls back to selecting
                // annual; setValue with false does not fire change events, so the handlers do not
                // call updateUI for each radio.
                if (interval == 120) {
                    getView().getRadioIntervalDecade().setValue(true, false);
                    getView().getRadioIntervalAnnual().setValue(false, false);
                    getView().getRadioIntervalMonthly().setValue(false, false);
                } else if (interval == 12) {
                    getView().getRadioIntervalDecade().setValue(false, false);
                    getView().getRadioIntervalAnnual().setValue(true, false);
                    getView().getRadioIntervalMonthly().setValue(false, false);
                } else if (interval == 1) {
                    getView().getRadioIntervalDecade().setValue(false, false);
                    getView().getRadioIntervalAnnual().setValue(false, false);
                    getView().getRadioIntervalMonthly().setValue(true, false);
                } else {
                    getView().getRadioIntervalDecade().setValue(false, false);
                    getView().getRadioIntervalAnnual().setValue(true, false);
                    getView().getRadioIntervalMonthly().setValue(false, false);
                }
                // An explicit span wins; a span of 0 borrows the interval. Example: interval 12
                // with span 0 selects year size, interval 120 with span 1 selects month size, and
                // anything else selects year size.
                if (span == 120 || (span == 0 && interval == 120)) {
                    getView().getRadioDecadeSize().setValue(true, false);
                    getView().getRadioYearSize().setValue(false, false);
                    getView().getRadioMonthSize().setValue(false, false);
                } else if (span == 12 || (span == 0 && interval == 12)) {
                    getView().getRadioDecadeSize().setValue(false, false);
                    getView().getRadioYearSize().setValue(true, false);
                    getView().getRadioMonthSize().setValue(false, false);
                } else if (span == 1 || (span == 0 && interval == 1)) {
                    getView().getRadioDecadeSize().setValue(false, false);
                    getView().getRadioYearSize().setValue(false, false);
                    getView().getRadioMonthSize().setValue(true, false);
                } else {
                    getView().getRadioDecadeSize().setValue(false, false);
                    getView().getRadioYearSize().setValue(true, false);
                    getView().getRadioMonthSize().setValue(false, false);
                }
                // A single updateUI after all silent updates brings the enabled state in line with
                // the loaded values.
                updateUI();
                getView().show();
            }

        });
    }

    /**
     * Recomputes which controls are enabled from the current slice and the view's values; it reads
     * timeSlice, so it relies on onReveal having set it.
     */
    private void updateUI() {
        // Child slices lock every field except the publish checkbox, and OK stays enabled because
        // there is nothing else to validate.
        if (timeSlice.getParent() != null) {
            getView().getEnableRadioIntervalDecade().setEnabled(false);
            getView().getEnableRadioIntervalAnnual().setEnabled(false);
            getView().getEnableRadioIntervalMonthly().setEnabled(false);
            getView().getEnableCheckBoxManualSize().setEnabled(false);
            getView().getEnableRadioDecadeSize().setEnabled(false);
            getView().getEnableRadioYearSize().setEnabled(false);
            getView().getEnableRadioMonthSize().setEnabled(false);
            getView().getEnableAutoSliceCheckbox().setEnabled(false);
            getView().getEnableName().setEnabled(false);
            getView().getEnableStartDate().setEnabled(false);
            getView().getEnableEndDate().setEnabled(false);
            getView().getOkEnabled().setEnabled(true);
        } else {
            getView().getEnableAutoSliceCheckbox().setEnabled(true);
            getView().getEnableName().setEnabled(true);
            getView().getEnableStartDate().setEnabled(true);
            getView().getEnableEndDate().setEnabled(true);
            // Interval and size controls stay disabled until the available range is known, even if
            // auto-slice is checked.
            boolean autoSliceChecked = getView().getCheckBoxAutoSlice().getValue() && availableRange != null;
            getView().getEnableRadioIntervalDecade().setEnabled(autoSliceChecked);
            getView().getEnableRadioIntervalAnnual().setEnabled(autoSliceChecked);
            getView().getEnableRadioIntervalMonthly().setEnabled(autoSliceChecked);
            getView().getEnableCheckBoxManualSize().setEnabled(autoSliceChecked);
            boolean manualSizeChecked = getView().getCheckBoxManualSize().getValue() && availableRange != null;
            // Size radios need both auto-slice and manual size checked.
            getView().getEnableRadioDecadeSize().setEnabled(autoSliceChecked && manualSizeChecked);
            getView().getEnableRadioYearSize().setEnabled(autoSliceChecked && manualSizeChecked);
            getView().getEnableRadioMonthSize().setEnabled(autoSliceChecked && manualSizeChecked);
            // Checks for an empty name without trimming; the stricter trimmed check happens on OK.
            boolean nameValid = !getView().getTimeSliceName().getValue().isEmpty();
            boolean intervalValid = !autoSliceChecked || getView().getRadioIntervalDecade().getValue() || getView().getRadioIntervalAnnual().getValue() || getView().getRadioIntervalMonthly().getValue();
            boolean spanValid = !manualSizeChecked || getView().getRadioDecadeSize().getValue() || getView().getRadioYearSize().getValue() || getView().getRadioMonthSize().getValue();
            // OK is enabled only for a non-empty name plus a selected radio in each group that is
            // active. Example: auto-slice checked with no interval radio selected disables OK.
            getView().getOkEnabled().setEnabled(nameValid && intervalValid && spanValid);
        }
    }

    /**
     * Unboxes the list into a new int array in list order; an empty list gives a zero-length
     * array, which is what the DTO setters receive instead of null.
     */
    private int[] toArray(LinkedList<Integer> list) {
        if (list.size() > 0) {
            int[] array = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i);
            }
            return array;
        }
        return new int[0];
    }
}
