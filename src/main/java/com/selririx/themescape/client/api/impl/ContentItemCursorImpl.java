/*
 * Pages through a RemoteSet for exported script callers. fetchNext checks hasNext and the page
 * limit, then fetchRange sends a FetchCursor request, turns the returned range items into document
 * ids and queries those documents. Only when that second step succeeds are cursorInfo and
 * fetchResults replaced and the callback told of success. Callers should wait for that callback
 * before reading getFetchResults, since the array is swapped asynchronously.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.api.CompletionCallback;
import com.selririx.themescape.client.api.ContentItem;
import com.selririx.themescape.client.api.ContentItemCursor;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CursorInfo;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;

import java.util.List;

import net.customware.gwt.dispatch.client.DispatchAsync;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("ContentItemCursor")
@ExportPackage("")
public class ContentItemCursorImpl implements ContentItemCursor {
  private final EventBus eventBus;

  private final DTOCollection<DocumentDTO> documents;
  private final ViewportDisplay display;
  private final MainDisplay mainDisplay;
  private final RemoteSet remoteSet;
  private final DispatchAsync dispatcher;
  /**
   * Largest count one fetchNext may ask for, taken from the binding named exps.
   */
  private final int exportPageSize;
  /**
   * Starts empty so getFetchResults never returns null before the first fetch; each successful
   * fetch replaces the array rather than refilling it.
   */
  private ContentItemImpl[] fetchResults = new ContentItemImpl[0];
  /**
   * Position after the last committed page; it stays null until a fetch fully succeeds, which lets
   * hasNext tell the first page apart.
   */
  private CursorInfo cursorInfo;

  /**
   * The RemoteSet comes from AssistedCursorFactory.createCursor; every other argument is injected.
   */
  @NoExport
  @Inject
  public ContentItemCursorImpl(@Assisted RemoteSet items, DispatchAsync dispatcher,
    DTOCollection<DocumentDTO> documents, ViewportDisplay display, MainDisplay mainDisplay,
    @Named("exps") int exportPageSize, EventBus eventBus)
  {
    this.eventBus = eventBus;
    this.documents = documents;
    this.dispatcher = dispatcher;
    this.display = display;
    this.mainDisplay = mainDisplay;
    this.remoteSet = items;
    this.exportPageSize = exportPageSize;
  }

  public boolean isExpired() {
    // A null set counts as not expired.
    return (remoteSet != null && remoteSet.isExpired());
  }

  public boolean hasNext() {
    if ((remoteSet == null) || remoteSet.isEmpty()) {
      return false;
    }
    if (cursorInfo == null) {
      // Before the first page, a set whose count is 0 still has a next page if that count is not
      // exact; for example, count 0 with isExact false gives true.
      return (remoteSet.getCount() != 0 || !remoteSet.isExact());
    }
    // After a page, more remain only while the server returned a next key.
    return cursorInfo.getNextKey() != null;
  }

  public ContentItem[] getFetchResults() {
    // Hands out the live array, not a copy.
    return fetchResults;
  }

  public void fetchNext(int count, final CompletionCallback callback) {
    if (!hasNext()) {
      callback.onFailure("End of the cursor");
      return;
    }

    // Only counts above the limit are rejected; with a limit of 100, a count of 100 passes and 101
    // fails.
    if (count > exportPageSize) {
      callback.onFailure("Requested count is over the allowed limit of " + exportPageSize);
      return;
    }

    // The first fetch starts from a null key.
    String startKey = (cursorInfo != null ? cursorInfo.getNextKey() : null);
    fetchRange(startKey, count, callback);
  }

  private void fetchRange(final String startKey, final int count,
    final CompletionCallback callback)
  {
    // Resets the set to the committed position, since an earlier onSuccess may have written a
    // newer cursor into it before its document query failed.
    remoteSet.setCursorInfo(cursorInfo);
    FetchCursor<ContentItemDTO> fetch = new FetchCursor<ContentItemDTO>(ContentItemDTO.class,
      remoteSet, startKey, 0, count, null);
    dispatcher.execute(fetch, new AsyncCallback<FetchCursorResult<ContentItemDTO>>() {
      // cursorInfo is untouched here, so a retry repeats the same page.
      public void onFailure(Throwable caught) {
        eventBus.fireEvent(new ServerErrorEvent(caught));
        callback.onFailure(caught.getMessage());
      }

      public void onSuccess(FetchCursorResult<ContentItemDTO> results) {
        // Applies the server updates to the shared set; the cursor read back from it is held in a
        // local until the documents arrive.
        results.getUpdates(remoteSet);
        final CursorInfo nextCursorInfo = remoteSet.getCursorInfo();
        final int[] docIds = new int[results.getRangeItems().length];
        // Ids keep the order of the range items.
        for (int i = 0; i < docIds.length; i++) {
          docIds[i] = results.getRangeItems()[i].getId();
        }
        // A second round trip turns the range ids into documents. cursorInfo advances only once
        // this step succeeds, so if it fails, the next fetchNext asks for the same page again.
        documents.query(docIds, mainDisplay, new QueryHandler<DocumentDTO>() {
          public void onResult(List<DocumentDTO> docs) {
            cursorInfo = nextCursorInfo;
            fetchResults = new ContentItemImpl[docs.size()];
            for (int i = 0; i < docs.size(); i++) {
              fetchResults[i] = new ContentItemImpl(docs.get(i));
            }
            callback.onSuccess();
          }

          public void onFailure(Throwable e) {
            eventBus.fireEvent(new ServerErrorEvent(e));
            callback.onFailure(e.getMessage());
          }

          // Never cancelled, so a late result still replaces fetchResults.
          public boolean isCancelled() {
            return false;
          }
        });
      }
    });
  }
}
