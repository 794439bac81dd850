/*
 * Drives the topic summary table: whenever the document selection changes, it asks the server for
 * the top topics of the selected items and loads them into the list data provider behind the
 * view's grid. The sort handler is built once over the provider's list, which is cleared and
 * refilled in place rather than replaced, so sorting keeps acting on the rows shown. While a query
 * runs the grid is detached from the provider and shown in its loading state; showData reattaches
 * it, fills the list and marks the count column as sorted.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.Command;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.Range;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.TopicDTO;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopics;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopicsResult;

import java.util.Arrays;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Responsible for Topics Summary table.
 * Shows the top topics of the current document selection.
 */

@Singleton
public class SummaryPresenter extends PresenterWidget<SummaryDisplay<TopicDTO>> {

    private final int targetTopicCount;
    private final MainDisplay mainDisplay;
    private final BaseDisplay progressDisplay;
    private final DispatchAsync dispatcher;
    private final UIMessages messages;
    private final ListDataProvider<TopicDTO> dataProvider;
    private final GridColumnLayout<TopicDTO> layout;
    private final ContentItemSelectionModel contentItemSelectionModel;

    private final ColumnSortEvent.ListHandler<TopicDTO> sortHandler;
    private final int samplingCount;

    @Inject
    public SummaryPresenter(MainDisplay mainDisplay, BaseDisplay progressDisplay,
                            @Named("summary") SummaryDisplay<TopicDTO> display,
                            @Named("summary") ListDataProvider<TopicDTO> dataProvider,
                            @Named("summary") GridColumnLayout<TopicDTO> layout,
                            @Named("sttc") int targetTopicCount, @Named("smsc") int samplingCount,
                            EventBus eventBus, DispatchAsync dispatcher, UIMessages messages,
                            ContentItemSelectionModel contentItemSelectionModel) {
        super(eventBus, display);
        this.dispatcher = dispatcher;
        this.mainDisplay = mainDisplay;
        this.progressDisplay = progressDisplay;
        this.messages = messages;
        this.dataProvider = dataProvider;
        this.targetTopicCount = targetTopicCount;
        this.samplingCount = samplingCount;
        this.layout = layout;
        this.contentItemSelectionModel = contentItemSelectionModel;
        // The handler keeps this list instance, so every later update must change the list in
        // place for column sorting to act on the displayed rows.
        this.sortHandler = new ColumnSortEvent.ListHandler<TopicDTO>(dataProvider.getList());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onBind() {
        getView().getEmptyTableText().setText(messages.summaryNoTopics());
        // The source count starts at the sampling size until a query result supplies the server's
        // count.
        getView().getSourceCount().setValue(samplingCount);
        getView().setColumnLayout(layout, sortHandler);
        dataProvider.addDataDisplay(getView().getData());
        getView().getSortHandlers().addColumnSortHandler(sortHandler);
        // Deferred so the first update runs after binding has finished and control has returned to
        // the browser, not inside onBind itself.
        Scheduler.get().scheduleDeferred(new Command() {
            @Override
            public void execute() {
                updateFromSelection();
            }
        });
        //register doc selection handler
        getEventBus().addHandler(DocSelectionEvent.TYPE, new DocSelectionHandler() {
            @Override
            public void onDocSelection(DocSelectionEvent event) {
                // Each selection change re-runs the whole update and so issues a new query.
                updateFromSelection();
            }
        });
    }

    protected void onUnbind() {
    }

    protected void revealDisplay() {
        mainDisplay.revealWidget(getView().asWidget());
    }

    /**
     * Update table when selection changes
     * Change description label if no selection
     */
    private void updateFromSelection() {
        // Both a current selection and a non-empty item set are required; otherwise the table is
        // emptied and its placeholder text switches to the no-selection message.
        if (contentItemSelectionModel.getCurrentSelection() != null && !contentItemSelectionModel.getItems().isEmpty()) {
            getView().getEmptyTableText().setText(messages.summaryNoTopics());
            selectTopTopics(contentItemSelectionModel.getItems());
        } else {
            getView().getEmptyTableText().setText(messages.summaryNoSelection());
            selectTopTopics(null);
        }
    }

    /**
     * Execute query via RPC
     */
    private void selectTopTopics(RemoteSet source) {
        // A null source skips the server call and only clears the table.
        if (source == null) {
            showData(new TopicDTO[0]);
            return;
        }
        // On IE8 or lower the progress state is skipped, so the grid stays attached and keeps its
        // previous rows until the result arrives.
        if (!BrowserUtils.isIE8orLower()) {
            showProgress();
        }
        // Requests targetTopicCount topics chosen by document frequency, with samplingCount passed
        // as the sample size; the callback is given the progress display.
        dispatcher.execute(new QueryTopDocSetTopics(source, samplingCount, targetTopicCount, QueryTopDocSetTopics.Selector.BY_DOC_FREQ),
                new DisplayCallback<QueryTopDocSetTopicsResult>(progressDisplay) {
                    @Override
                    public void onFailure(Throwable caught) {
                        // On failure the table is emptied before the error is published on the
                        // event bus.
                        showData(new TopicDTO[0]);
                        getEventBus().fireEvent(new ServerErrorEvent(caught));
                    }

                    @Override
                    public void onSuccess(QueryTopDocSetTopicsResult result) {
                        // The result's source count replaces the sampling size, so the summary
                        // percentages are computed against the count the server returned.
                        getView().getSourceCount().setValue(result.getSourceCount());
                        showData(result.getTopics());
                    }
                }
        );
    }

    /**
     * Show progress indicator in table
     */
    private void showProgress() {
        // remove from data provider so list update will not affect table
        if (!dataProvider.getDataDisplays().isEmpty()) {
            // The check avoids removing a display that is already detached, as when a second query
            // starts before the first result arrives.
            dataProvider.removeDataDisplay(getView().getData());
        }

        // display custom progress
        getView().getData().setVisibleRangeAndClearData(new Range(0, 1), true);
        getView().getData().setRowCount(1);
    }

    /**
     * Show list of topics in table. Progress indicator will be removed.
     */
    private void showData(TopicDTO[] topics) {
        // The row count is set exactly before the data arrives, so a zero-length result shows the
        // empty-table label rather than a pending row.
        getView().getData().setRowCount(topics != null ? topics.length : 0, true);

        // add to data provider, all changes to list will update table
        if (dataProvider.getDataDisplays().isEmpty()) {
            dataProvider.addDataDisplay(getView().getData());
        }

        // copy topics into list
        dataProvider.getList().clear();
        if (topics != null) {
            // addAll copies the array's elements into the provider's own list, keeping the list
            // instance the sort handler holds.
            dataProvider.getList().addAll(Arrays.asList(topics));
        }
        dataProvider.refresh();

        //sort column by count
        getView().markSortedColumn(1, false);
    }
}
