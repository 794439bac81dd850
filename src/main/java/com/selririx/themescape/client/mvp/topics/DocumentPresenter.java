/*
 * Shows the top topics of the current document. When the current document changes, it may reveal
 * the view, then sends a QueryTopDocSetTopics for a one-document set, selected by term frequency.
 * While the query runs, showProgress detaches the ListDataProvider and leaves one pending row;
 * showData puts the provider back and fills its list. A reply for a document that is no longer
 * current is dropped. The empty-table text tells "no topics" apart from "no document selected".
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.Range;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.CurrentObjectSetEvent;
import com.selririx.themescape.client.model.CurrentObjectSetHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.TopicDTO;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopics;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopicsResult;

import java.util.Arrays;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Shows a summary of current document's computed topics.
 */
@Singleton
public class DocumentPresenter extends PresenterWidget<CellDisplay<TopicDTO>>
		implements CurrentObjectSetHandler<DocumentDTO> {

	/**
	 * Number of top document topics to compute.
	 */
	@Inject
	@Named("sttc")
	private int targetTopicCount = 25;

	private final DocumentDisplay<TopicDTO> display;
	private final MainDisplay mainDisplay;
	private final DispatchAsync dispatcher;
	private final UIMessages messages;
	private final DTOCollection<DocumentDTO> documents;
	private final ListDataProvider<TopicDTO> dataProvider;
	private final GridColumnLayout<TopicDTO> layout;
	private final BaseDisplay progressDisplay;
	private final Preferences prefs;
	private final ContentItemSelectionModel contentItemSelectionModel;
	private final ColumnSortEvent.ListHandler<TopicDTO> sortHandler;

	/**
	 * Default presenter's constructor.
	 * 
	 * @param eventBus
	 *            The presenter's event bus.
	 * @param display
	 *            The presenter's view.
	 */
	@Inject
	public DocumentPresenter(MainDisplay mainDisplay,
			@Named("document") DocumentDisplay<TopicDTO> display,
			@Named("document") ListDataProvider<TopicDTO> dataProvider,
			@Named("document") GridColumnLayout<TopicDTO> layout,
			BaseDisplay progressDisplay, Preferences prefs,
			DTOCollection<DocumentDTO> documents, EventBus eventBus,
			DispatchAsync dispatcher, UIMessages messages,
			ContentItemSelectionModel contentItemSelectionModel) {
		super(eventBus, display);
		this.display = display;
		this.progressDisplay = progressDisplay;
		this.dispatcher = dispatcher;
		this.mainDisplay = mainDisplay;
		this.messages = messages;
		this.documents = documents;
		this.dataProvider = dataProvider;
		this.layout = layout;
		this.prefs = prefs;
		this.contentItemSelectionModel = contentItemSelectionModel;
		// Sorts the provider's backing list in place; the comparators are added when the column
		// layout is built in onBind.
		this.sortHandler = new ColumnSortEvent.ListHandler<TopicDTO>(dataProvider.getList());
	}

	private void updateEmptyTableText() {
		// The message depends only on whether a document is current, not on whether the last query
		// failed.
		if (documents.getCurrent() != null) {
			display.getEmptyTableText().setText(messages.documentNoTopics());
		} else {
			display.getEmptyTableText().setText(messages.documentNotSelected());
		}
	}

	/**
	 * Compute the current document's top topics.
	 */
	private void selectTopTopics() {
		if (documents.getCurrent() == null) {
			showData(null);
			return;
		}

		if (!BrowserUtils.isIE8orLower()) {
			// No progress row on IE8 and lower.
			showProgress();
		}

		// The id is captured so the callback can tell whether the reply still belongs to the
		// current document.
		final int[] docId = { documents.getCurrent().getId() };
		final RemoteSet singleItemSet = RemoteSet.fromLocalIds(docId);
		dispatcher.execute(new QueryTopDocSetTopics(singleItemSet, 1,
				targetTopicCount, QueryTopDocSetTopics.Selector.BY_TERM_FREQ),
				new DisplayCallback<QueryTopDocSetTopicsResult>(progressDisplay) {
					@Override
					public void onFailure(Throwable caught) {
						// A failure clears the grid, putting the provider back if it was detached,
						// and then reports the error on the event bus.
						showData(null);
						getEventBus().fireEvent(new ServerErrorEvent(caught));
					}

					@Override
					public void onSuccess(QueryTopDocSetTopicsResult result) {
						DocumentDTO current = documents.getCurrent();
						// Example: the user picks document A, then B, before A's reply arrives;
						// A's topics are dropped here, and B's own query fills the grid.
						if (current == null || current.getId() != docId[0]) {
							return;
						}
						showData(result.getTopics());
					}
				});
	}

	private void showProgress() {
		// The guard skips removal when the display is already detached, for example after two
		// queries in a row.
		if (!dataProvider.getDataDisplays().isEmpty()) {
			dataProvider.removeDataDisplay(getView().getData());
		}

		// Clearing the data and forcing a one-row range with a row count of 1 leaves a single row
		// with no data, so the grid shows its loading state until showData runs.
		getView().getData().setVisibleRangeAndClearData(new Range(0, 1), true);
		getView().getData().setRowCount(1);
	}

	private void showData(TopicDTO[] topics) {
		// Row count is set first and marked exact; null gives 0 rows, so the empty-table widget
		// appears.
		getView().getData().setRowCount(topics != null ? topics.length : 0,
				true);

		// Puts back the provider that showProgress detached; when it is already attached, nothing
		// changes.
		if (dataProvider.getDataDisplays().isEmpty()) {
			dataProvider.addDataDisplay(getView().getData());
		}
		dataProvider.getList().clear();
		if (topics != null) {
			dataProvider.getList().addAll(Arrays.asList(topics));
		}

		dataProvider.refresh();
		// Only marks column 1 (occurrences) as sorted descending; no sort event is fired, so the
		// rows keep the order they were given in.
		getView().markSortedColumn(1, false);
	}

	@Override
	protected void onBind() {
		// Columns and their comparators must exist before the handler is registered and data
		// flows; the initial query runs after the listener is added, so a document that is already
		// current is shown at once.
		display.setColumnLayout(layout, sortHandler);
		dataProvider.addDataDisplay(getView().getData());
		getView().getSortHandlers().addColumnSortHandler(sortHandler);

		documents.addCurrentObjectSetHandler(this);
		selectTopTopics();
		updateEmptyTableText();
	}

	@Override
	public void onCurrentObjectSet(CurrentObjectSetEvent<DocumentDTO> event) {
		// With automatic showing off, the view is revealed only when the current selection is not
		// a GroupSelection; with it on, it is always revealed.
		if (event.getObject() != null) {
			boolean isAutomaticallyShowDocumentViewer = prefs
					.isAutomaticallyShowDocumentViewer();
			if (!isAutomaticallyShowDocumentViewer) {
				if (!(contentItemSelectionModel.getCurrentSelection() instanceof GroupSelection)) {
					revealDisplay();
				}
			} else {
				revealDisplay();
			}
			selectTopTopics();
		} else {
			// A null document clears the list and re-attaches the provider if a query detached it.
			showData(null);
		}
		updateEmptyTableText();
	}

	@Override
	protected void onUnbind() {
		// Nothing to remove.
	}

	protected void revealDisplay() {
		// Puts this view's widget into the main display.
		mainDisplay.revealWidget(display.asWidget());
	}
}
