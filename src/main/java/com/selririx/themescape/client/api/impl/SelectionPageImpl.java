/*
 * Adapts the paged top-ten list to the exported SelectionPage API. Paging requests and the pins
 * flag go straight to topTen. fetch turns the current page's item ids into documents through the
 * documents collection and keeps the wrapped documents for getFetchResults. A page change fires
 * the handler set by setStateHandler, and the page's documents are only available after a later
 * fetch completes. Until then, getFetchResults still returns the previous results.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.ui.HasVisibility;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.selririx.themescape.client.api.CompletionCallback;
import com.selririx.themescape.client.api.ContentItem;
import com.selririx.themescape.client.api.SelectionPage;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.api.VisibilityState;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.TopTenPageChangedEvent;
import com.selririx.themescape.client.event.TopTenPageChangedHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.DocumentDTO;

import java.util.List;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implement the SelectionPage interface
 */
@Export("SelectionPage")
@ExportPackage("")
public class SelectionPageImpl implements SelectionPage {

    private final TopTenPage topTen;
    private final EventBus eventBus;
    private final DTOCollection<DocumentDTO> documents;
    private final ViewportDisplay display;

    /**
     * Starts as an empty array so getFetchResults never returns null before the first fetch. Each
     * fetch outcome assigns a new array rather than changing the old one.
     */
    private ContentItemImpl[] fetchResults = new ContentItemImpl[0];

    private HandlerRegistration stateHandlerRegistration;

    /**
     * NoExport keeps the constructor out of the JavaScript API, so instances come only from
     * injection.
     */
    @NoExport
    @Inject
    public SelectionPageImpl(TopTenPage topTen,
                             DTOCollection<DocumentDTO> documents,
                             ViewportDisplay display,
                             EventBus eventBus) {
        this.topTen = topTen;
        this.eventBus = eventBus;
        this.documents = documents;
        this.display = display;
    }

    /**
     * Each call replaces the previously registered handler, so only the latest callback is called
     * on a page change.
     */
    public void setStateHandler(final StateCallback callback) {
        if (stateHandlerRegistration != null) {
            stateHandlerRegistration.removeHandler();
        }
        stateHandlerRegistration = eventBus.addHandler(TopTenPageChangedEvent.TYPE, new TopTenPageChangedHandler() {
            public void onTopTenPageChanged(TopTenPageChangedEvent event) {
                callback.onStateChanged();
            }
        });
    }

    public int getFirstRowIndex() {
        // With no range yet, the page is treated as starting at row 0.
        return topTen.getRange() != null ? topTen.getRange().getStart() : 0;
    }

    public int getRowCount() {
        // Counts the items on the current page, not the fetched documents, so it can differ from
        // getFetchResults().length if the query returns fewer documents than ids.
        return topTen.getItems() != null ? topTen.getItems().length : 0;
    }

    public ContentItem[] getFetchResults() {
        return fetchResults;
    }

    public void displayProgress() {
        // nothing to do
    }

    public void fetch(final CompletionCallback callback) {
        // With no items, the results are cleared and success is reported at once, without
        // querying.
        if (topTen.getItems() == null) {
            fetchResults = new ContentItemImpl[0];
            callback.onSuccess();
            return;
        }
        // Ids keep page order, for example items with ids 7 and 3 give docIds {7, 3}.
        int[] docIds = new int[topTen.getItems().length];
        ContentItemDTO[] items = topTen.getItems();
        for (int i = 0; i < items.length; i++) {
            docIds[i] = items[i].getId();
        }
        documents.query(docIds, display, new QueryHandler<DocumentDTO>() {

            public void onResult(List<DocumentDTO> docs) {
                // The result size follows the returned list, not the number of requested ids.
                fetchResults = new ContentItemImpl[docs.size()];
                for (int i = 0; i < docs.size(); i++) {
                    fetchResults[i] = new ContentItemImpl(docs.get(i));
                }
                callback.onSuccess();
            }

            // The caller gets only the message, while the ServerErrorEvent passes the full
            // throwable on to bus listeners. fetchResults keeps its previous contents on failure.
            public void onFailure(Throwable e) {
                callback.onFailure(e.getMessage());
                eventBus.fireEvent(new ServerErrorEvent(e));
            }

            public boolean isCancelled() {
                return false;
            }
        });
    }

    public void requestNext() {
        topTen.nextPage();
    }

    public void requestPrevious() {
        topTen.previousPage();
    }

    /**
     * Returning to the first page is done by setting the page start to row 0.
     */
    public void requestFirst() {
        topTen.setPageStart(0);
    }

    public boolean hasNext() {
        return topTen.hasNextPage();
    }

    public boolean hasPrev() {
        return topTen.hasPrevPage();
    }

    public VisibilityState getPinsVisibility() {
        // A new wrapper is created on each call. It stores nothing itself, so reads and writes
        // always go to topTen's current show-pins flag.
        return new VisibilityStateImpl(new HasVisibility() {

            public boolean isVisible() {
                return topTen.isShowPins();
            }

            public void setVisible(boolean visible) {
                topTen.setShowPins(visible);
            }
        });
    }
}
