/*
 * Builds a document-list view: a paged, sortable data grid above a tabbed summary/details area
 * that shows the selected document in a frame. The constructor creates the widgets that the
 * UiBinder template receives ready-made, binds the template, then wires the pager, the keyboard
 * navigation and the column-sort handler. The presenter drives the view through small adapters
 * returned by the getters, which wrap the grid, the sort list box, the tabs and the frame. The
 * sort list box holds the one shared sort state. Clicking a column header, calling
 * getSortBy().setValue, and changing the sort options all read or change that list box.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DeckLayoutPanel;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.CustomDataGrid;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HasColumnSortHandlers;
import com.selririx.themescape.client.widget.HasHref;
import com.selririx.themescape.client.widget.HasHrefFrameAdapter;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.Arrays;
import java.util.List;

@Singleton
public class DocTable<T extends DTO> extends ViewImpl implements DocTableDisplay<T>, RequiresResize {
    /**
     * Column positions inside dataGrid. They only hold once setColumnLayout has built the columns
     * in that order, and the rank, title and date logic below depends on them.
     */
    public static final int RANK_COLUMN_INDEX = 1;
    public static final int TITLE_COLUMN_INDEX = 2;
    public static final int DATE_COLUMN_INDEX = 3;

    /**
     * Used with showDateColumn. A width of 0 hides the column, and this width shows it again.
     */
    public static final int DATE_COLUMN_WIDTH = 9; // in EM
    /**
     * Width given to the rank column when the current sort options include RANK_ORDER. Otherwise
     * the column collapses to 0 px.
     */
    public static final int RANK_COLUMN_WIDTH = 5; // in EM
    public static final int DEFAULT_DATE = 10010101;

    /**
     * Provided fields like this one must be assigned before createAndBindUi runs in the
     * constructor, because the template uses these instances instead of creating its own.
     */
    @UiField(provided = true)
    Resources res;
    @UiField(provided = true)
    UIMessages msg;

    @UiField
    DockLayoutPanel root;
    @UiField
    DockLayoutPanel split;
    @UiField
    TabLayoutPanel summaryDetailsTabs;
    /** The button that will move the table to the previous page. */
    @UiField
    protected Button prevButton;
    /** The button that will move the table to the next page. */
    @UiField
    protected Button nextButton;

    @UiField
    protected Button markDocButton;
    @UiField
    protected Button unmarkDocButton;
    @UiField
    protected Button markAllButton;
    @UiField
    protected Button origDocButton;
    @UiField
    protected Button exportButton;

    /** The data grid displays the data. */
    @UiField(provided = true)
    protected CustomDataGrid<T> dataGrid;
    /** The label that will show the status of the table. */
    @UiField
    protected Label status;
    /** Option for showing pins. */
    @UiField
    protected CheckBox showPinCheckBox;
    @UiField(provided = true)
    protected ValueListBox<QueryOptions.SortOrder> sortListBox;
    /** Pager. */
    @UiField(provided = true)
    protected DocTablePager pager;
    @UiField
    protected Frame docFrame;
    @UiField
    protected DeckLayoutPanel docDeck;
    @UiField
    protected Panel docLoading;
    @UiField
    protected Panel documentSummaryPanel;
    @UiField
    protected Panel selectionSummaryPanel;
    @UiField
    protected HorizontalPanel docSummeryHorizontalPanel;
    @UiField
    protected HorizontalPanel docDetailHorizontalPanelPanel;
    /** UI Binder. */
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    /**
     * Its order options fill the sort list box in the constructor, and it is the starting value of
     * the adapter returned by getSortOption.
     */
    private QueryOptions.SortOptions sortOptions = QueryOptions.SortOptions.SAMPLING_DATE_TITLE;
    /**
     * Stays null until setColumnLayout is called, so getColumnLayout returns null before that.
     */
    GridColumnLayout layout = null;

    @Inject
    public DocTable(UIMessages messages,
                    Resources res,
                    Renderer<QueryOptions.SortOrder> sortRenderer,
                    @Named("doctable") LayoutModel<DockLayoutPanel> layout,
                    @Named("docsplit") LayoutModel<DockLayoutPanel> splitLayout,
                    @Named("doctable") DataGrid.Resources gridResources,
                    @Named("doctable") SimplePager.Resources pagerResources,
                    @Named("dtps") int defaultPageSize) {

        // msg, res, sortListBox, dataGrid and pager are all set before initWidget, as the provided
        // UiFields require.
        this.msg = messages;
        this.res = res;

        // Create a ValueListBox of QueryOptions.SortOrder.
        sortListBox = new ValueListBox<QueryOptions.SortOrder>(sortRenderer);
        // SAMPLING_ORDER is set before the acceptable values are supplied. It is the default that
        // later option changes check against.
        sortListBox.setValue(QueryOptions.SortOrder.SAMPLING_ORDER); // set Default sort

        // Rows are keyed by getId, so the grid and its selection model treat two instances with
        // the same id as the same row, for example after a page reload.
        dataGrid = new CustomDataGrid<T>(defaultPageSize, gridResources, new ProvidesKey<T>() {
            @Override
            public Object getKey(T item) {
                return item.getId();
            }
        });

        // Enhance keyboard navigation
        dataGrid.setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.CHANGE_PAGE);
        dataGrid.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);

        // Implement my own simple loading indicator
        Image img = new Image(res.dataGridLoading());
        dataGrid.setLoadingIndicator(img);


        // Arrow up/down should allow the user navigate the doc list
        dataGrid.addDomHandler(new KeyDownHandler() {
                                   @Override
                                   public void onKeyDown(KeyDownEvent event) {
                                       // Assumes the grid's selection model is a
                                       // SingleSelectionModel. Keys do nothing until a row is
                                       // selected.
                                       SingleSelectionModel<T> selectionModel = (SingleSelectionModel<T>) dataGrid.getSelectionModel();
                                       if (selectionModel.getSelectedObject() != null) {
                                           T object;
                                           int key = event.getNativeEvent().getKeyCode();
                                           switch (key) {
                                               case KeyCodes.KEY_UP:
                                                   // Example: with the third of ten visible rows
                                                   // selected, pos is 2 and Up selects row 1. On the
                                                   // first row, pos is 0 and the event is left to the
                                                   // grid.
                                                   int pos = dataGrid.getVisibleItems().indexOf(selectionModel.getSelectedObject());
                                                   if (pos > 0) {
                                                       object = dataGrid.getVisibleItems().get(pos - 1);
                                                       selectionModel.setSelected(object, true);
                                                       event.stopPropagation();
                                                       event.preventDefault();
                                                   }
                                                   break;
                                               case KeyCodes.KEY_DOWN:
                                                   // If the selected item is not on the visible page,
                                                   // pos is -1 and Down selects the first visible row.
                                                   // On the last row nothing changes and the default
                                                   // handling stays in place.
                                                   pos = dataGrid.getVisibleItems().indexOf(selectionModel.getSelectedObject());
                                                   if (pos != (dataGrid.getVisibleItems().size() - 1)) {
                                                       object = dataGrid.getVisibleItems().get(pos + 1);
                                                       selectionModel.setSelected(object, true);
                                                       event.stopPropagation();
                                                       event.preventDefault();
                                                   }
                                                   break;
                                           }
                                       }

                                   }
                               }
                , KeyDownEvent.getType());
        // Sinks keydown on the grid element so the DOM handler above receives the events.
        dataGrid.sinkEvents(Event.ONKEYDOWN);

        // Create the pager.
        pager = new DocTablePager(messages, pagerResources, defaultPageSize);
        // Gives the list box element a unique DOM id.
        sortListBox.getElement().setId(DOM.createUniqueId());

        // Required for the constructor
        initWidget(uiBinder.createAndBindUi(this));

        // The widget implementor is responsible for injecting the layout.
        layout.attach(root);
        // The layouts can only attach after createAndBindUi, because root and split are created by
        // the template.
        splitLayout.attach(split);
        // Prevent text selection during drag and drop
        root.getElement().setAttribute("onselectstart", "return false;");

        // Bind the pager to the table.
        pager.setPageSize(defaultPageSize);
        // The pager and the grid get the same page size here and again in getPageSize().setValue,
        // which keeps them in step.
        pager.setDisplay(dataGrid);

        // Offer the sort orders of the current sort options.
        sortListBox.setAcceptableValues(Arrays.asList(sortOptions.getOrderOptions()));

        // Translates a header click into a sort order on the list box. Because fireEvents is true,
        // value-change handlers added through getSortBy are notified and can reload the data. Rank
        // always maps to RANK_ORDER whatever the direction. A click on any other column only
        // records the analytics event.
        dataGrid.addColumnSortHandler(new ColumnSortEvent.Handler() {
            @Override
            public void onColumnSort(ColumnSortEvent event) {
                if (event.getColumn() == dataGrid.getColumn(RANK_COLUMN_INDEX)) {
                    ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-ranked");
                } else {
                    ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-sorted");
                }
                if (event.getColumn() == dataGrid.getColumn(DATE_COLUMN_INDEX)) {
                    if (event.isSortAscending())
                        sortListBox.setValue(QueryOptions.SortOrder.DATE_ORDER_ASCENDING, true);
                    else
                        sortListBox.setValue(QueryOptions.SortOrder.DATE_ORDER_DESCENDING, true);
                } else if (event.getColumn() == dataGrid.getColumn(RANK_COLUMN_INDEX)) {
                    sortListBox.setValue(QueryOptions.SortOrder.RANK_ORDER, true);
                } else if ((event.getColumn() == dataGrid.getColumn(TITLE_COLUMN_INDEX))) {
                    if (event.isSortAscending())
                        sortListBox.setValue(QueryOptions.SortOrder.TITLE_ORDER, true);
                    else
                        sortListBox.setValue(QueryOptions.SortOrder.TITLE_ORDER_DESCENDING, true);
                }
            }
        });

        // Tab index 1 is the details tab. Choosing it shows the details toolbar and hides the
        // summary toolbar and the status label. Any other tab reverses this.
        summaryDetailsTabs.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> integerSelectionEvent) {
                // Forces the tab content to lay out again, since its panels may have been sized
                // while hidden.
                summaryDetailsTabs.forceLayout();
                if (getActiveTab().getValue() == 1) {
                    ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-details-clicked");
                    docDetailHorizontalPanelPanel.setVisible(true);
                    docSummeryHorizontalPanel.setVisible(false);
                    status.setVisible(false);
                } else {
                    ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-clicked");
                    docSummeryHorizontalPanel.setVisible(true);
                    docDetailHorizontalPanelPanel.setVisible(false);
                    status.setVisible(true);
                }

            }
        });


        summaryDetailsTabs.forceLayout();
        // Only for IE8 or lower, where the frame border is removed through the frameborder
        // attribute.
        if (BrowserUtils.isIE8orLower()) {
            docFrame.getElement().setAttribute("frameborder", "0");
        }
    }

    @Override
    public void showDateColumn(boolean show) {
        // Hides the date column by giving it width 0 rather than removing it, so the column
        // indices stay fixed.
        dataGrid.setColumnWidth(DATE_COLUMN_INDEX, show ? DATE_COLUMN_WIDTH : 0, Style.Unit.EM);
    }

    @Override
    public void startProcessing() {
    }

    @Override
    public void stopProcessing() {
    }

    @Override
    public HasValue<QueryOptions.SortOptions> getSortOption() {

        // Each call returns a new adapter seeded with sortOptions. Its setValue changes the list
        // box and the grid, but not the sortOptions field.
        return new HasValueAdapter<QueryOptions.SortOptions>(sortOptions) {
            @Override
            public void setValue(QueryOptions.SortOptions value) {
                super.setValue(value);
                // If the current order is not offered by the new options, the first offered order
                // is chosen, without firing events. Only then is the list box restricted to the
                // new list.
                List<QueryOptions.SortOrder> list = Arrays.asList(value.getOrderOptions());
                QueryOptions.SortOrder currentOrder = sortListBox.getValue();
                if (!list.contains(currentOrder)) {
                    sortListBox.setValue(list.get(0));
                }
                sortListBox.setAcceptableValues(list);

                boolean hasDateSort = list.contains(QueryOptions.SortOrder.DATE_ORDER_ASCENDING);
                // A header is clickable for sorting only when the options contain the matching
                // order. Date is tested through DATE_ORDER_ASCENDING and title through
                // TITLE_ORDER.
                Column<T, ?> date = dataGrid.getColumn(DATE_COLUMN_INDEX);
                date.setSortable(hasDateSort);

                boolean hasTitleSort = list.contains((QueryOptions.SortOrder.TITLE_ORDER));
                Column<T, ?> title = dataGrid.getColumn(TITLE_COLUMN_INDEX);
                title.setSortable(hasTitleSort);

                if (list.contains(QueryOptions.SortOrder.RANK_ORDER)) {
                    // The rank width is set in a deferred command, after the current event loop
                    // finishes. When rank is not offered, the column is collapsed to 0 px at once.
                    Scheduler.get().scheduleDeferred(new Command() {
                        @Override
                        public void execute() {
                            dataGrid.setColumnWidth(RANK_COLUMN_INDEX, RANK_COLUMN_WIDTH, Style.Unit.EM);
                        }
                    });
                } else {
                    dataGrid.setColumnWidth(RANK_COLUMN_INDEX, 0, Style.Unit.PX);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HasText getStatusLabel() {
        return new HasText() {
            @Override
            public void setText(String text) {
                // The text is also set as the tooltip.
                status.setText(text);
                status.setTitle(text);
            }

            @Override
            public String getText() {
                return status.getText();
            }
        };
    }

    @Override
    public HasClickHandlers getPrevClick() {
        return prevButton;
    }

    @Override
    public HasClickHandlers getNextClick() {
        return nextButton;
    }

    @Override
    public HasValue<Integer> getPageSize() {
        // Reads the page size from the grid. Setting it updates both the grid and the pager.
        return new HasValueAdapter<Integer>() {
            @Override
            public Integer getValue() {
                return dataGrid.getPageSize();
            }

            @Override
            public void setValue(Integer value) {
                dataGrid.setPageSize(value);
                pager.setPageSize(value);
            }
        };
    }

    @Override
    public HasText getEmptyTableText() {

        return new HasText() {
            @Override
            public String getText() {
                // Assumes the empty-table widget is the HTML installed by setText, otherwise the
                // cast fails. getText returns HTML markup, not plain text.
                return ((HTML) dataGrid.getEmptyTableWidget()).getHTML();
            }

            @Override
            public void setText(String text) {

                dataGrid.setEmptyTableWidget(new HTML(text));
            }
        };
    }

    @Override
    public HasValue<QueryOptions.SortOrder> getSortBy() {
        // getValue and value-change handlers go straight to the list box. setValue also updates
        // the sort arrow in the header without firing a ColumnSortEvent.
        return new HasValueAdapter<QueryOptions.SortOrder>() {
            @Override
            public QueryOptions.SortOrder getValue() {
                return sortListBox.getValue();
            }

            @Override
            public void setValue(QueryOptions.SortOrder newValue, boolean fireEvents) {
                sortListBox.setValue(newValue, fireEvents);
                switch (newValue) {
                    case DATE_ORDER_ASCENDING:
                        markSortedColumn(DATE_COLUMN_INDEX, true);
                        break;
                    case DATE_ORDER_DESCENDING:
                        markSortedColumn(DATE_COLUMN_INDEX, false);
                        break;
                    case RANK_ORDER:
                        // Rank is always shown as descending.
                        markSortedColumn(RANK_COLUMN_INDEX, false);
                        break;
                    case TITLE_ORDER:
                        markSortedColumn(TITLE_COLUMN_INDEX, true);
                        break;
                    case TITLE_ORDER_DESCENDING:
                        markSortedColumn(TITLE_COLUMN_INDEX, false);
                        break;
                    default:
                        // Orders without a matching column, such as SAMPLING_ORDER, clear every
                        // header sort mark.
                        markSortedColumn(-1, false);
                        break;

                }
            }

            @Override
            public HandlerRegistration addValueChangeHandler(ValueChangeHandler<QueryOptions.SortOrder> handler) {
                return sortListBox.addValueChangeHandler(handler);
            }
        };
    }

    @Override
    public void markSortedColumn(int column, boolean ascending) {
        // The grid keeps at most one sorted column. Any earlier entry is cleared before the new
        // one is pushed, and a negative column leaves the list empty.
        dataGrid.getColumnSortList().clear();

        if (column >= 0) {
            ColumnSortList.ColumnSortInfo csi = new ColumnSortList.ColumnSortInfo(dataGrid.getColumn(column), ascending);
            dataGrid.getColumnSortList().push(csi);
        }
    }

    @Override
    public HasData<T> getTable() {
        return dataGrid;
    }

    @Override
    public void onResize() {
        // Records the height right after the immediate resize, so the delayed check can tell
        // whether the browser's layout has since changed it.
        root.onResize();
        lastRootHeight = root.getOffsetHeight();
        deferredResize();
    }

    /**
     * We need to give the browser time to layout, as a best effort to resize the content.
     */
    private int lastRootHeight = 0;

    /**
     * Runs once, 200 ms later, because execute returns false. It calls onResize again only if the
     * root's height changed from what onResize recorded. Example: the height is 400 when recorded
     * and 420 after the browser finishes layout, so the root is resized again and 420 is stored.
     */
    private void deferredResize() {
        Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
            @Override
            public boolean execute() {
                if (lastRootHeight != root.getOffsetHeight()) {
                    ((RequiresResize) root).onResize();
                    lastRootHeight = root.getOffsetHeight();
                }
                return false;
            }
        }, 200);
    }

    @Override
    public HasData<T> getData() {
        return dataGrid;
    }

    @Override
    public void setColumnLayout(GridColumnLayout layout, ColumnSortEvent.ListHandler<T> sortHandler) {
        // Builds the grid's columns and attaches the sort handler. This must happen before
        // getSortOption().setValue, the column-sort handler or markSortedColumn use the column
        // index constants.
        layout.build(dataGrid, sortHandler);
        this.layout = layout;
    }

    @Override
    public DocTableColumnLayout getColumnLayout() {
        // Assumes the layout passed to setColumnLayout was a DocTableColumnLayout.
        return (DocTableColumnLayout) this.layout;
    }

    @Override
    public HasColumnSortHandlers getSorter() {
        return dataGrid;
    }

    @Override
    public HasValue<Boolean> getShowPinsOption() {
        return showPinCheckBox;
    }

    @Override
    public HasHref getDocumentUrl() {

        // Each call returns a new adapter with its own load-handler registration.
        return new HasHrefFrameAdapter(docFrame) {
            HandlerRegistration hr;

            @Override
            public void setHref(String href) {
                // The load handler is registered before the href is set so the load cannot be
                // missed. When the load arrives, the handler removes itself, injects the document
                // stylesheet into the frame and swaps the loading panel for the frame.
                hr = docFrame.addLoadHandler(new LoadHandler() {
                    @Override
                    public void onLoad(LoadEvent loadEvent) {
                        if (hr != null) {
                            hr.removeHandler();
                        }
                        IFrameElement frameElement = docFrame.getElement().cast();
                        BrowserUtils.addFrameCss(frameElement, res.docStyle().getText());
                        docDeck.showWidget(docFrame);
                    }
                });
                // The loading panel stays visible from the moment the URL changes until the frame
                // reports it has loaded.
                docDeck.showWidget(docLoading);
                super.setHref(href);
            }
        };
    }

    @Override
    public HasVisibility getDetailsVisibility() {
        return new HasVisibility() {
            @Override
            public boolean isVisible() {
                // Visibility is read from and written to the tab's parent, the tab container, so
                // the whole details tab header is shown or hidden.
                return summaryDetailsTabs.getTabWidget(1).getParent().isVisible();
            }

            @Override
            public void setVisible(boolean visible) {
                // if hidden - reset to the first tab (summary)
                if (!visible) {
                    // Before the details tab is hidden, the summary tab is selected, so the hidden
                    // tab cannot stay the active one.
                    summaryDetailsTabs.selectTab(0);
                }
                summaryDetailsTabs.getTabWidget(1).getParent().setVisible(visible);
            }
        };
    }

    @Override
    public HasEnabled getTabDetailsEnable() {
        return new HasEnabled() {
            @Override
            public boolean isEnabled() {
                // This adapter reports false regardless of the style currently applied.
                return false;
            }

            @Override
            public void setEnabled(boolean enable) {
                // Only adds or removes the disabled style name on the details tab header, which
                // changes how it looks.
                if (enable) {
                    summaryDetailsTabs.getTabWidget(1).removeStyleName("gwt-TabLayoutPanelTab-disabled");
                } else {
                    summaryDetailsTabs.getTabWidget(1).addStyleName("gwt-TabLayoutPanelTab-disabled");
                }
            }
        };
    }

    @Override
    public HasBeforeSelectionHandlers getTabDetails() {
        return summaryDetailsTabs;
    }

    @Override
    public HasValue<Integer> getActiveTab() {
        return new HasValueAdapter<Integer>() {
            @Override
            public Integer getValue() {
                // The index of the selected tab. The constructor's selection handler treats 1 as
                // the details tab.
                return summaryDetailsTabs.getSelectedIndex();
            }

            @Override
            public void setValue(Integer value) {
                summaryDetailsTabs.selectTab(value);
            }
        };
    }

    @Override
    public HasEnabled getPrevEnabled() {
        return prevButton;
    }

    @Override
    public HasEnabled getNextEnabled() {
        return nextButton;
    }


    @Override
    public void setInSlot(Object slot, IsWidget content) {
        // Content for "summary" replaces the selection summary panel and content for "document"
        // replaces the document summary panel. Any other slot places nothing, but the deferred
        // layout below still runs.
        if (slot == "summary") {
            selectionSummaryPanel.clear();
            selectionSummaryPanel.add(content);
        } else if (slot == "document") {
            documentSummaryPanel.clear();
            documentSummaryPanel.add(content);
        }
        // The tab layout is forced after the current event loop, once the new content is in place
        // and can be measured.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                summaryDetailsTabs.forceLayout();
            }
        });
    }

    @Override
    public HasClickHandlers getMarkDocClick() {
        return markDocButton;
    }

    @Override
    public HasClickHandlers getUnmarkDocClick() {
        return unmarkDocButton;
    }

    @Override
    public HasClickHandlers getMarkAllClick() {
        return markAllButton;
    }

    @Override
    public HasClickHandlers getOrigDocClick() {
        return origDocButton;
    }

    @Override
    public HasVisibility getOrigDocVisibility() {
        return origDocButton;
    }

    @Override
    public HasClickHandlers getExportClick() {
        return exportButton;
    }

    /*default*/
    interface MyUiBinder extends UiBinder<Widget, DocTable> {
    }

    @Override
    public HasVisibility getMarkDocVisibility() {
        return markDocButton;
    }

    @Override
    public HasVisibility getUnmarkDocVisibility() {
        return unmarkDocButton;
    }

    @Override
    public HasEnabled getMarkAllEnabled() {
        return markAllButton;
    }

    @Override
    public void redraw() {
        // Redraws rows from the grid's current data without loading it again.
        dataGrid.redraw();
    }

    @Override
    public void sort() {
        // Fires a sort event with the grid's current sort list, so the registered sort handlers
        // sort again by the marked column. After markSortedColumn(-1, false) that list is empty.
        ColumnSortEvent.fire(dataGrid,dataGrid.getColumnSortList());
    }

    @Override
    public HasColumnSortHandlers getSortHandlers() {
        return dataGrid;
    }

    @Override
    public void ensureRowVisible(int row) {
        // The row index is passed to the grid's getRowElement and the row element is scrolled into
        // view.
        dataGrid.getRowElement(row).scrollIntoView();
    }

    @Override
    public HasVisibility getDocDeatilPanel() {
        // The toolbar that the tab selection handler shows while the details tab is active.
        return docDetailHorizontalPanelPanel;
    }

    @Override
    public HasVisibility getDocSummeryPanel() {
        return docSummeryHorizontalPanel;
    }
}
