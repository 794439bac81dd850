/*
 * Fills a paged document table from the current content-item selection and keeps the current
 * document, buttons, status text and place in step with it. A DocSelectionEvent goes to
 * updateFromSelection, which resets or keeps the visible range and clears the table. That makes
 * the data provider's onRangeChanged pick a start cursor from cursorHistory and call fetch. fetch
 * drops stale replies by request id, stores the new cursor keys, colorizes the ids and pushes
 * placeholder rows, then fetchVisibleDocs loads the full documents. The current document held by
 * documents drives onCurrentDoc, which sets prev/next, mark and detail controls and the document
 * link. Binding is deferred from the constructor, and onBind attaches the data provider only after
 * all its handlers are registered.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.Range;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.ServletMapper;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MarkListChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.TopTenPageChangedEvent;
import com.selririx.themescape.client.event.TopTenPageChangedHandler;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.CurrentObjectSetEvent;
import com.selririx.themescape.client.model.CurrentObjectSetHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ReadyHandler;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.place.ViewportAndSelectionPlace;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CursorInfo;
import com.selririx.themescape.shared.DTOUtils;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * One shared instance that handles document-selection, change-selection and current-object events
 * itself, and registers for them in onBind.
 */
@Singleton
public class DocTablePresenter extends PresenterWidget<DocTableDisplay<DocumentDTO>> implements DocSelectionHandler,
		ChangeSelectionHandler, CurrentObjectSetHandler<DocumentDTO> {
	private static final Logger logger = Logger.getLogger(DocTablePresenter.class.getName());
	private final Parameters params;
	private final DispatchAsync dispatcher;
	private final ServletMapper servletMapper;
	private final ViewportAndSelectionPlace place;
	private final PlaceManager placeManager;
	private final ContentItemSelectionModel contentItemSelectionModel;
	private final ContentItemColorModel contentItemColorModel;
	private final TopTenPage topTenPage;
	private final UIMessages messages;
	private final DTOCollection<DocumentDTO> documents;
	private final HasValue<QueryOptions> queryOptions;
	private final int pageSize;
	private final PresenterWidget exportPresenter;
	private final Map<String, AsyncProvider<PresenterWidget>> namedPresenters;
	private final AsyncDataProvider<DocumentDTO> dataProvider;
	private final MainDisplay mainDisplay;
	@Inject
	@Named("hld")
	int highlightDelay = 500;
	@Inject
	@Named("dtlld")
	int lazyLoadDelay = 200;
	/**
	 * When true, clicking a table row also opens the document's record view in a separate window
	 * (see the row selection handler in onBind).
	 */
	@Inject
	@Named("ods")
	boolean openDocumentOnSelection;
	/**
	 * Request id of the most recent FetchCursor sent; a reply whose id differs is ignored, so only
	 * the latest requested range reaches the table.
	 */
	private long lastFetchRequestId;

	/**
	 * Maps an absolute row index to the server cursor key that starts at that row, filled by fetch
	 * replies and cleared whenever the range resets to row 0. It is sorted so headMap can find the
	 * nearest earlier known key; after fetching rows 0-9 with page size 10 it holds keys under 0
	 * and 10.
	 */
	private SortedMap<Integer, String> cursorHistory = new TreeMap<Integer, String>();

	/**
	 * Selection whose expired result set is being refreshed; set in onRangeChanged and read and
	 * cleared by the next updateFromSelection, so the refreshed results keep the page the user was
	 * on.
	 */
	private Selection refreshingSelection = null;

	/**
	 * Pending row choice after prev/next crosses a page: null means none, TRUE selects the first
	 * row of the next page, FALSE the last row of the previous page.
	 */
	private Boolean selectTopOrBottomPageRow = null;

	/**
	 * Stores collaborators, fills the two named slots asynchronously, sets the empty text and
	 * column layout, and builds the data provider; binding is deferred, and the table gets a
	 * single-row selection model.
	 */
	@Inject
	public DocTablePresenter(DispatchAsync dispatcher, Parameters params, ServletMapper servletMapper,
			final UIMessages messages, final DocTableDisplay<DocumentDTO> display, EventBus eventBus,
			ViewportAndSelectionPlace place, PlaceManager placeManager,
			ContentItemSelectionModel contentItemSelectionModel,
			@Named("doctable") ContentItemColorModel contentItemColorModel, final TopTenPage topTenPage,
			DTOCollection<DocumentDTO> documents, GridColumnLayout<DocumentDTO> layout,
			HasValue<QueryOptions> queryOptions, @Named("export") PresenterWidget exportPresenter,
			final Map<String, AsyncProvider<PresenterWidget>> namedPresenters,
			@Named("DTODocDateFormat") DateTimeFormat dtoDateFormat,
			@Named("DocDateFormat") DateTimeFormat dateFormat, @Named("dtps") int pageSize, MainDisplay mainDisplay) {
		super(eventBus, display);

		this.params = params;
		this.dispatcher = dispatcher;
		this.servletMapper = servletMapper;
		this.messages = messages;

		this.contentItemSelectionModel = contentItemSelectionModel;
		this.contentItemColorModel = contentItemColorModel;

		this.topTenPage = topTenPage;

		this.queryOptions = queryOptions;
		this.place = place;
		this.placeManager = placeManager;
		this.documents = documents;
		this.pageSize = pageSize;

		this.exportPresenter = exportPresenter;
		this.namedPresenters = namedPresenters;
		this.mainDisplay = mainDisplay;

		// load the summary and document presenters into their slots
		for (final String slot : new String[] { "summary", "document" }) {
			// Each slot's presenter arrives through its async provider; the loop variable is final
			// so each callback puts the result into its own slot, and a load failure is reported
			// as a ServerErrorEvent.
			namedPresenters.get(slot).get(new AsyncCallback<PresenterWidget>() {
				public void onFailure(Throwable caught) {
					getEventBus().fireEvent(new ServerErrorEvent(caught));
				}

				public void onSuccess(PresenterWidget result) {
					setInSlot(slot, result, false);
				}
			});
		}

		display.getEmptyTableText().setText(messages.docTableNoDocsSelected());

		display.setColumnLayout(layout, null);

		// The top-ten page shares the table's data display, so its paging and the table show the
		// same rows.
		topTenPage.setDisplay(display.getData());

		// Runs whenever the table's visible range changes once the provider is attached in onBind;
		// it either shows an empty table or fetches the rows for the new range.
		dataProvider = new AsyncDataProvider<DocumentDTO>() {
			@Override
			protected void onRangeChanged(HasData<DocumentDTO> table) {
				RemoteSet<ContentItemDTO> remoteSet = contentItemSelectionModel.getItems();
				// With no selection and show_all_docs off, there is nothing to list: the row count
				// becomes 0 and exact, and the page is emptied.
				if (contentItemSelectionModel.getCurrentSelection() == null && !shouldDisplayAllDocs()) {
					dataProvider.updateRowCount(0, true);
					topTenPage.setItems(null);

					return;
				}

				if (remoteSet == null) {
					dataProvider.updateRowCount(0, true);
					topTenPage.setItems(null);
					return;
				}

				Range range = table.getVisibleRange();

				String startKey;
				int skip;

				// Chooses where the server cursor starts. With history {0:k0, 10:k10}: start 10
				// uses k10 with skip 0; start 25 uses k10 with skip 15; an empty history means
				// starting from the beginning with no key, which only happens at row 0.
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

				// An expired set is not fetched. The selection is refreshed instead and
				// remembered, so updateFromSelection can keep the current page when it comes back.
				// A different selection still pending brings its own set, and is not overridden.
				if (remoteSet.isExpired()) {
					if (!isOtherSelectionPending()) {
						refreshingSelection = contentItemSelectionModel.getCurrentSelection();
						contentItemSelectionModel.refreshSelection(null);
					}
				} else {
					// A valid set is fetched from the chosen cursor position for the range length.
					fetch(remoteSet, startKey, skip, range);
				}
			}
		};

		// Deferred so binding runs after construction finishes. It then shows the loading state if
		// another selection is on its way, or otherwise applies any selection already known, as a
		// full update rather than a sort-only one.
		Scheduler.get().scheduleDeferred(new Command() {
			public void execute() {
				bind();
				if (isOtherSelectionPending()) {
					showLoadingIndicator();
				} else if (contentItemSelectionModel.getItems() != null) {
					updateFromSelection(contentItemSelectionModel.getItems(),
							contentItemSelectionModel.getCurrentSource(),
							contentItemSelectionModel.getCurrentSelection(), false);
				}
			}
		});

		// Rows are keyed by document id, so a newly loaded DocumentDTO with the same id still
		// counts as the selected row.
		display.getData().setSelectionModel(new SingleSelectionModel<DocumentDTO>(new ProvidesKey<DocumentDTO>() {
			public Object getKey(DocumentDTO item) {
				return item.getId();
			}
		}));

	}

	/**
	 * True only when a requested selection exists and is not the current one, meaning results for
	 * a different selection are still to come.
	 */
	private boolean isOtherSelectionPending() {
		Selection reqSelection = contentItemSelectionModel.getPendingSelection();
		return reqSelection != null && !reqSelection.equals(contentItemSelectionModel.getCurrentSelection());
	}

	/**
	 * The show_all_docs parameter defaults to true when absent.
	 */
	private boolean shouldDisplayAllDocs() {
		return params.getBoolean("show_all_docs", true); 
	}

	@Override
	public void onDocSelection(DocSelectionEvent event) {
		updateFromSelection(event.getItems(), event.getSelectionSource(), event.getSelection(), event.isSortOnly());
	}

	@Override
	public void onChangeSelection(ChangeSelectionEvent event) {
		documents.setCurrent(null);
		SelectionMode mode = event.getMode();
		if (mode != null || shouldDisplayAllDocs()) {
			showLoadingIndicator();
		}
	}

	/**
	 * Clears the status text, and sets the row count to 0 as not exact so the table shows it is
	 * loading; this step is skipped on IE8 and lower.
	 */
	private void showLoadingIndicator() {
		getView().getStatusLabel().setText("");
		if (!BrowserUtils.isIE8orLower()) {
			getView().getData().setRowCount(0, false);
		}
	}

	/**
	 * Applies a new or refreshed selection. It picks the range, sets the empty text and sort
	 * marker, clears the rows (which triggers a fetch), updates the place, the status bar and the
	 * active tab.
	 */
	private void updateFromSelection(RemoteSet<ContentItemDTO> items, Selection.Source source, Selection selection,
			boolean sortOnly) {
		assert items != null;

		Range range = null;

		// keep the current range when the refreshed selection comes back
		if (refreshingSelection != null && refreshingSelection.equals(selection)) {
			range = getView().getData().getVisibleRange();
			// If the refreshed set is now shorter than the kept page start, fall back to row 0;
			// for example a start of 40 with only 30 items resets.
			if (range.getStart() > items.getCount()) {
				range = null; // Reset
			}
		}

		// Cleared in every case, so a later unrelated selection never inherits the kept range.
		refreshingSelection = null;

		// A fresh range starts at row 0, and the old cursor keys belong to the previous result
		// set, so they are dropped.
		if (range == null) {
			range = new Range(0, pageSize);
			cursorHistory.clear();
		}

		String emptyMessage = contentItemSelectionModel.getEmptyResultMessage();
		getView().getEmptyTableText().setText(emptyMessage != null ? emptyMessage : messages.docTableNoDocsSelected());

		// The sort marker rebuilds the headers, which blurs a focused header checkbox; the table
		// handles that blur only while its rows are not yet cleared.
		getView().getSortBy().setValue(queryOptions.getValue().getSortOrder(), false);

		// Clearing the data with the forced flag raises a range change even when the range is
		// unchanged, so onRangeChanged always refetches.
		getView().getData().setVisibleRangeAndClearData(range, true);
		getView().getPageSize().setValue(pageSize);

		// Selections that came from browser history do not push a place again. Otherwise the
		// vp-sel place is updated in place when already shown, or revealed when another place is
		// active.
		if (source != Selection.Source.HISTORY && (selection == null || selection.updatesPlace())) {
			PlaceRequest placeRequest = new PlaceRequest("vp-sel");
			placeRequest = place.prepareRequest(placeRequest);
			String currentPlace = placeManager.getCurrentPlaceRequest().getNameToken();
			if ("vp-sel".equals(currentPlace)) {
				placeManager.updateHistory(placeRequest, true);
			} else {
				placeManager.revealPlace(placeRequest);
			}
		}

		updateStatusBar();
        if(selection instanceof CircleSelection) {
	        CircleSelection sel = (CircleSelection) selection;
	        // A centre circle selection with a document id and not only a re-sort loads that
	        // document, makes it current and switches to the details tab (index 1); every other
	        // case shows the summary tab (index 0).
	        if (sel.getSelectionType() == CircleSelection.SelectionType.CENTER && !sortOnly && sel.getDocId() != null) {
				documents.query(new int[] {sel.getDocId()}, (BaseDisplay) getView(), new QueryHandler<DocumentDTO>() {
					@Override
					public void onResult(List<DocumentDTO> results) {
						// Queried with a single id, so the first result is taken as that document.
						DocumentDTO doc = results.get(0);
						documents.setCurrent(doc);
						getView().getDetailsVisibility().setVisible(true);
						getView().getActiveTab().setValue(1);
						getView().getDocDeatilPanel().setVisible(true);						
					}
				
					@Override
					public void onFailure(Throwable e) {
					}
				
					@Override
					public boolean isCancelled() {
						return false;
					}
			    });
	        
	        } else {
	        	getView().getActiveTab().setValue(0);
	        	getView().getDocSummeryPanel().setVisible(true);
	        }
        } else {
        	getView().getActiveTab().setValue(0);
        	getView().getDocSummeryPanel().setVisible(true);
        }
	}

	/**
	 * Builds the status text from the result count. With no selection it shows either the
	 * all-documents count or the no-selection text; otherwise the selection describes itself,
	 * using whether the count is exact. A non-empty text gets a time-sliced suffix when a time
	 * slice is active.
	 */
	private void updateStatusBar() {
		String text;
		RemoteSet<ContentItemDTO> items = contentItemSelectionModel.getItems();
		int docCount = items.getCount();
		if (contentItemSelectionModel.getCurrentSelection() == null) {
			if (shouldDisplayAllDocs()) {
				text = messages.docTableMapDocs(docCount);
			} else {
				text = messages.docTableNoDocsSelected();
			}
		} else {
			if (!(contentItemSelectionModel.getCurrentSelection() instanceof GroupSelection)) {
				// The main status message is blanked for every selection that is not a group
				// selection.
				mainDisplay.getStatusMessage().setText("");
			}

			text = contentItemSelectionModel.getCurrentSelection().getDescription(docCount, items.isExact(), messages);
		}

		if (!text.equals("") && queryOptions.getValue().getTimeSliceSelection() != null) {
			text += " (" + messages.docTableTimeSliced() + ")";
		}
		getView().getStatusLabel().setText(text);

	}

	@Override
	protected void onBind() {
		updateSortBy(queryOptions.getValue().getSortOrder());
		queryOptions.addValueChangeHandler(new ValueChangeHandler<QueryOptions>() {
			public void onValueChange(ValueChangeEvent<QueryOptions> event) {
				QueryOptions options = event.getValue();
				updateSortBy(options.getSortOrder());
			}
		});

		getView().getSortOption().setValue(contentItemSelectionModel.getSortOptions().getValue());
		contentItemSelectionModel.getSortOptions().addValueChangeHandler(
				new ValueChangeHandler<QueryOptions.SortOptions>() {

					@Override
					public void onValueChange(ValueChangeEvent<QueryOptions.SortOptions> event) {
						getView().getSortOption().setValue(event.getValue());
					}
				});
		// A user sort change records the user sort order, publishes copied query options with the
		// new order (firing their change handlers), then re-fires the current selection from the
		// document table so its results are loaded again in the new order.
		getView().getSortBy().addValueChangeHandler(new ValueChangeHandler<QueryOptions.SortOrder>() {
			public void onValueChange(ValueChangeEvent<QueryOptions.SortOrder> event) {

				contentItemSelectionModel.setUserSortOrder(event.getValue());
				QueryOptions current = queryOptions.getValue();
				QueryOptions newOptions = new QueryOptions(current, false, true);
				newOptions.setSortOrder(event.getValue());
				queryOptions.setValue(newOptions, true);
				Selection selection = contentItemSelectionModel.getCurrentSelection();
				getEventBus().fireEvent(new ChangeSelectionEvent(selection, Selection.Source.DOCTABLE, true));
			}
		});

		// The details tab (index 1) cannot be chosen while there is no current document.
		getView().getTabDetails().addBeforeSelectionHandler(new BeforeSelectionHandler<Integer>() {
			@Override
			public void onBeforeSelection(BeforeSelectionEvent<Integer> event) {
				DocumentDTO current = documents.getCurrent();
				if(current == null && event.getItem() == 1) {
					event.cancel();
				}
			}
		});

		// A row click makes that row's document current. With openDocumentOnSelection on, it also
		// opens a record view whose URL form depends on the guid prefix: two literature prefixes
		// get a literature URL, anything else a patent URL.
		getView().getData().getSelectionModel().addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			public void onSelectionChange(SelectionChangeEvent event) {
				ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-doc-clicked");
				SingleSelectionModel<DocumentDTO> selection = (SingleSelectionModel<DocumentDTO>) getView().getData()
						.getSelectionModel();
				DocumentDTO document = selection.getSelectedObject();
				documents.setCurrent(document);
				if (openDocumentOnSelection && document != null) {
					String id = document.getGuid();
					String recordView;
					if (id.startsWith("WOS:")) {
						recordView = messages.litRecordViewURL("WOS", id);
					} else if (id.startsWith("INSPEC:")) {
						recordView = messages.litRecordViewURL("INSPEC", id);
					} else {
						recordView = messages.patRecordViewURL(id);
					}
					Window.open(recordView, "origDoc", "resizable=yes,scrollbars=yes,status=yes");
				}
			}
		});
		// Previous moves up one row on the page. At the first row it asks the page for the
		// previous page and sets FALSE so the fetch reply selects that page's last row; with no
		// current document nothing happens.
		getView().getPrevClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				DocumentDTO current = documents.getCurrent();
				if (current != null) {
					ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-prev-button-clicked");
					int index = DTOUtils.indexOf(getView().getData().getVisibleItems(), current.getId());
					if (index > 0) {
						// select the previous doc
						DocumentDTO prev = getView().getData().getVisibleItem(index - 1);
						documents.setCurrent(prev);
					} else if (topTenPage.hasPrevPage()) {
						selectTopOrBottomPageRow = Boolean.FALSE;
						topTenPage.previousPage();
					}

				}
			}
		});

		// Next moves down one row. At the last visible row it requests the next page and sets TRUE
		// so the fetch reply selects the first row of the new page.
		getView().getNextClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				DocumentDTO current = documents.getCurrent();
				if (current != null) {
					ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-next-button-clicked");
					int index = DTOUtils.indexOf(getView().getData().getVisibleItems(), current.getId());
					if (index < getView().getData().getVisibleItemCount() - 1) {
						// select the next doc
						DocumentDTO next = getView().getData().getVisibleItem(index + 1);
						documents.setCurrent(next);
					} else if (topTenPage.hasNextPage()) {
						selectTopOrBottomPageRow = Boolean.TRUE;
						topTenPage.nextPage();
					}
				}

			}
		});
		getView().getMarkDocClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				DocumentDTO current = documents.getCurrent();
				if (current != null) {
					ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-details-mark-doc-clicked");
					contentItemColorModel.mark(current.getId(), true);
					System.out.println("markdoc");
				}
			}
		});
		getView().getUnmarkDocClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				DocumentDTO current = documents.getCurrent();
				if (current != null) {
					contentItemColorModel.mark(current.getId(), false);
				}
			}
		});

		// Marks every item on the current page at once.
		getView().getMarkAllClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "doc-summary-mark-page-clicked");
				contentItemColorModel.mark(topTenPage.getItems(), true);
			}
		});
		updateMarkUnmarkButtons();
		// Page changes and mark-list changes refresh the mark buttons; a mark-list change also
		// redraws the table, so the row colours follow the marks.
		getEventBus().addHandler(TopTenPageChangedEvent.TYPE, new TopTenPageChangedHandler() {

			@Override
			public void onTopTenPageChanged(TopTenPageChangedEvent event) {
				updateMarkUnmarkButtons();
			}
		});
		
		getEventBus().addHandler(MarkListChangedEvent.TYPE, new MarkListChangedEvent.Handler() {

			@Override
			public void onMarkListChanged(MarkListChangedEvent event) {
				updateMarkUnmarkButtons();
				getView().redraw();
			}
		});

		getView().getShowPinsOption().setValue(topTenPage.isShowPins());
		getView().getShowPinsOption().addValueChangeHandler(new ValueChangeHandler<Boolean>() {

			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				topTenPage.setShowPins(event.getValue());

			}
		});

		// The doc_view_subst parameter is a URL template: the original-document button is visible
		// only when it is set, and "$1" is replaced by the guid. The window target comes from
		// doc_view_target, defaulting to _blank.
		final String urlTemplate = params.get("doc_view_subst", null);

		getView().getOrigDocVisibility().setVisible(urlTemplate != null);
		getView().getOrigDocClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				DocumentDTO doc = documents.getCurrent();
				if (doc != null) {
					ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer", "recordview-clicked");
					String url = urlTemplate.replace("$1", doc.getGuid());
					Window.open(url, params.get("doc_view_target", "_blank"),
							"resizable=yes,scrollbars=yes,status=yes");
				}
			}
		});

		getView().getExportClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				addToPopupSlot(exportPresenter);
			}
		});
	
		// Bus and current-object handlers are registered near the end, and the data display is
		// attached last, which starts the first fetch.
		getEventBus().addHandler(DocSelectionEvent.TYPE, this);
		getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
		documents.addCurrentObjectSetHandler(this);
		dataProvider.addDataDisplay(getView().getData());
	}

	/**
	 * Shows mark or unmark for the current document depending on its state, and hides both when
	 * there is none. Mark-all is enabled only when the page has items and they are not all marked
	 * already.
	 */
	private void updateMarkUnmarkButtons() {
		DocumentDTO current = documents.getCurrent();
		if (current != null) {
			boolean marked = contentItemColorModel.isMarked(current.getId());
			getView().getTabDetailsEnable().setEnabled(true);
			getView().getMarkDocVisibility().setVisible(!marked);
			getView().getUnmarkDocVisibility().setVisible(marked);
		} else {
			getView().getMarkDocVisibility().setVisible(false);
			getView().getUnmarkDocVisibility().setVisible(false);
		}

		getView().getMarkAllEnabled().setEnabled(
				topTenPage.getItems() != null && topTenPage.getItems().length != 0 && !isEntirePageMarked());
	}

	/**
	 * Returns false when nothing is marked or there is no current selection; otherwise true only
	 * if every item on the page is among the marked ids.
	 */
	private boolean isEntirePageMarked() {

		if (contentItemColorModel.getMakedIds().isEmpty()
				|| contentItemSelectionModel.getCurrentSelection() == null) {
			return false;
		}
		for (ContentItemDTO item : topTenPage.getItems()) {
			if (!contentItemColorModel.getMakedIds().contains(item.getId())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Requests range.getLength() item ids from the remote set, starting at startKey and skipping
	 * skip rows, then turns the reply into table rows.
	 */
	private void fetch(RemoteSet remoteSet, String startKey, int skip, final Range range) {

		FetchCursor queryIds = new FetchCursor<ContentItemDTO>(ContentItemDTO.class, remoteSet, startKey, skip, range
				.getLength(), null);

		queryIds.setSubstitutionKey(this);

		// Recorded before dispatch, so any reply to an earlier request compares unequal and is
		// dropped.
		lastFetchRequestId = queryIds.getRequestId();

		if (skip != 0) {
			logger.fine("skipping " + skip);
		}

		dispatcher.execute(queryIds, new AsyncCallback<FetchCursorResult<ContentItemDTO>>() {
			@Override
			public void onFailure(Throwable caught) {
				logger.log(Level.SEVERE, "Failed to query id range", caught);
				getEventBus().fireEvent(new ServerErrorEvent(caught));
			}

			@Override
			public void onSuccess(FetchCursorResult<ContentItemDTO> results) {
				// The range and data we were trying to get are outdated.
				if (lastFetchRequestId != queryIds.getRequestId()) {
					logger.fine("Action " + queryIds + " response is obsolete - ignored");
					return;
				}

				// We got a response for the range that we currently want.
				results.getUpdates(remoteSet);

				// Store the returned cursor info of the top and bottom visible rows
				CursorInfo ci = remoteSet.getCursorInfo();
				// For range 10-19, the start key is stored under 10 and the next key under 20, so
				// the next page or a jump forward can start from a known cursor.
				if (ci != null && ci.getStartKey() != null) {
					cursorHistory.put(range.getStart(), ci.getStartKey());
				}
				if (ci != null && ci.getNextKey() != null) {
					cursorHistory.put(range.getStart() + range.getLength(), ci.getNextKey());
				}

				updateStatusBar();
				final ContentItemDTO[] items = results.getRangeItems();

				// Colours for the ids are resolved asynchronously, and the rows are only built
				// once they are ready.
				contentItemColorModel.colorize(items, new ReadyHandler() {

					@Override
					public void onReady() {
						List<DocumentDTO> docs = new ArrayList<DocumentDTO>();
						for (int i = 0; i < items.length; i++) {
							DocumentDTO doc = documents.getById(items[i].getId());
							// Documents not yet loaded get a stub holding only the id;
							// fetchVisibleDocs replaces them with full documents.
							if (doc == null) {
								doc = new DocumentDTO();
								doc.setId(items[i].getId());

							}
							docs.add(doc);
						}
						final int start = range.getStart();
						// The previous page exists whenever the range does not start at row 0, and
						// the next page whenever the server returned a next key.
						boolean hasPrev = range.getStart() > 0;
						boolean hasNext = remoteSet.getCursorInfo() != null && remoteSet.getCursorInfo().getNextKey() != null;
						topTenPage.setHasNextPage(hasNext);
						topTenPage.setHasPrevPage(hasPrev);
						topTenPage.setItems(items);
						if(!hasPrev && range.getStart()!=0) {
						    getView().getData().setVisibleRange(0, pageSize);
						}
						else if(!hasNext) {
							// With no next key the set ends on this page, so the exact count is
							// start plus the items returned; for example start 20 with 7 items
							// gives 27. Otherwise the remote set's count is used.
							dataProvider.updateRowCount(start + items.length, true);
						}
						else {
							dataProvider.updateRowCount(remoteSet.getCount(), true);
						}
						dataProvider.updateRowData(start, docs);
						// TRUE selects the new page's first row and FALSE its last row. FALSE is
						// cleared here, while TRUE stays set so the query below runs and clears it
						// once the full document arrives.
						if (selectTopOrBottomPageRow != null && !docs.isEmpty()) {
							if (selectTopOrBottomPageRow) {
								documents.setCurrent(docs.get(0));
							} else {
								documents.setCurrent(docs.get(docs.size() - 1));
								selectTopOrBottomPageRow = null;
							}
						}
						// When a selection exists but no document is current, or after Next, the
						// first row's full document is loaded and made current.
						if ((contentItemSelectionModel.getCurrentSelection() != null && documents.getCurrent() == null && !docs
								.isEmpty()) || selectTopOrBottomPageRow == Boolean.TRUE) {
							int[] docIds = new int[] { docs.get(0).getId() };
							documents.query(docIds, null, new QueryHandler<DocumentDTO>() {
								
								@Override
								public void onResult(List<DocumentDTO> results) {
									DocumentDTO doc = results.get(0);
									documents.setCurrent(doc);
									selectTopOrBottomPageRow = null;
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

						// Refreshes controls for the current document, then loads full documents
						// for the visible rows.
						onCurrentDoc(documents.getCurrent());
						fetchVisibleDocs();

					}
				});

			}
		});
	}

	/**
	 * Sets the sort marker without firing events, so it does not call back into the sort-change
	 * handler that re-runs the selection.
	 */
	private void updateSortBy(QueryOptions.SortOrder sort) {
		getView().getSortBy().setValue(sort, false);
	}

	@Override
	public void onCurrentObjectSet(CurrentObjectSetEvent<DocumentDTO> event) {
		onCurrentDoc(event.getObject());
	}

	/**
	 * A new document is selected, either explicitly by user or as the result of Previous/Next button click
	 */
	private void onCurrentDoc(DocumentDTO doc) {
		String docUrl = "about:blank";
		// No document: clear the row selection and disable or hide all navigation, details and
		// mark controls.
		if (doc == null) {
			SingleSelectionModel<DocumentDTO> selection = (SingleSelectionModel<DocumentDTO>) getView().getData()
					.getSelectionModel();
			selection.clear();
			getView().getPrevEnabled().setEnabled(false);
			getView().getNextEnabled().setEnabled(false);
			getView().getTabDetailsEnable().setEnabled(false);
			getView().getMarkDocVisibility().setVisible(false);
			getView().getUnmarkDocVisibility().setVisible(false);
		} else {

			int index = DTOUtils.indexOf(getView().getData().getVisibleItems(), doc.getId());
			// A current document that is not on this page keeps details available, but prev/next
			// and marking are off.
			if (index == -1) {
				// the document is not on the current page
				getView().getPrevEnabled().setEnabled(false);
				getView().getNextEnabled().setEnabled(false);
				getView().getDetailsVisibility().setVisible(true);
				getView().getTabDetailsEnable().setEnabled(true);
				getView().getMarkDocVisibility().setVisible(false);
				getView().getUnmarkDocVisibility().setVisible(false);
			} else {
				boolean marked = contentItemColorModel.isMarked(doc.getId());
				getView().getMarkDocVisibility().setVisible(!marked);
				getView().getUnmarkDocVisibility().setVisible(marked);
				getView().getDetailsVisibility().setVisible(true);
				getView().getTabDetailsEnable().setEnabled(true);

				Range range = getView().getData().getVisibleRange();
				// Previous is enabled unless this is the very first row. Next is enabled when rows
				// follow on this page, when more rows exist beyond the range, or when the count is
				// not exact; for example range 0-9 with 25 items and index 9 gives 10 < 25, so
				// Next is on.
				getView().getPrevEnabled().setEnabled(index > 0 || range.getStart() > 0);
				getView().getNextEnabled().setEnabled(
						index < getView().getData().getVisibleItemCount() - 1
								|| range.getStart() + range.getLength() < contentItemSelectionModel.getItems().getCount()
								|| !contentItemSelectionModel.getItems().isExact());


				((SingleSelectionModel<DocumentDTO>)getView().getData().getSelectionModel()).setSelected(doc, true);
				getView().ensureRowVisible(index);
			}
			String guid = doc.getGuid();
			if (guid != null) {
				// The map id comes from the page URL's mapid parameter, and otherwise from the map
				// parameter.
				String mapId = UrlParams.getStringParam("mapid", null);
				if (mapId == null) {
					mapId = params.get("map", null);
				}

				// A cached document is requested by numeric id, any other by guid, together with
				// the map id and provider.
				StringBuilder url = servletMapper.mapPath("../DocumentServlet?id=").append(
						doc.isCached() ? doc.getId() : doc.getGuid()).append("&mapid=").append(mapId).append(
						"&provider=").append(doc.getProvider());

				docUrl = url.toString();
			}
		}
		// about:blank remains when there is no document or it has no guid.
		getView().getDocumentUrl().setHref(docUrl);
	}

	@Override
	protected void onUnbind() {
	}

	/**
	 * Retrieve all the visible documents on the page.
	 */
	private void fetchVisibleDocs() {
		// Takes the ids of the first visible-count items on the page and loads them as full
		// documents.
		ContentItemDTO[] items = topTenPage.getItems();
		int[] docIds = new int[getView().getData().getVisibleItemCount()];

		for (int i = 0; i < docIds.length; i++) {
			docIds[i] = items[i].getId();
		}
		final int start = 0;
		// start is 0, so absoluteStart is the first visible row's index.
		final int absoluteStart = getView().getData().getVisibleRange().getStart() + start;

		documents.query(docIds, (BaseDisplay) getView(), new QueryHandler<DocumentDTO>() {
			@Override
			public void onResult(List<DocumentDTO> docs) {
				// Replaces the placeholder rows with the loaded documents.
				getView().getData().setRowData(absoluteStart, docs);
				int noDateCounter = 0;
				for (DocumentDTO doc : docs) {
					// The date column is hidden only when every loaded document carries the
					// default date; one dated document keeps it shown.
					if (doc.getDate() == DocTable.DEFAULT_DATE) {
						noDateCounter++;
					}
					if (documents.getCurrent() != null) {
						// When the current document is among those loaded, onCurrentDoc runs again
						// with the full version so its controls and link are up to date.
						if (documents.getCurrent().getId() == doc.getId()) {
							onCurrentDoc(doc);
						}
					}
				}
				// if none of the docs has a date, hide the date column
				if (!docs.isEmpty()) {
					getView().showDateColumn(noDateCounter != docs.size());
				}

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

}
