/*
 * Makes sure that the owner items returned by a query carry a current set of related items.
 * queryDocIds first runs the collection's own query, then gathers the ids of owners whose remote
 * set is missing or expired. fetchDocIds requests those sets one at a time, and each success
 * starts the next request. When no ids remain, one ITEMS_UPDATED event fires on the collection
 * with the updated owners, and the handler receives the original results. The handler may be null;
 * failures are then logged and sent as a ServerErrorEvent on the event bus.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.HasRemoteMany;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.rpc.QueryMany;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class OneToManyQueryHelper<ONE extends HasRemoteMany, MANY extends DTO> {
    private static Logger logger = Logger.getLogger(OneToManyQueryHelper.class.getName());

    private final EventBus eventBus;
    private final DispatchAsync dispatcher;

    @Inject
    public OneToManyQueryHelper(DispatchAsync dispatcher, EventBus eventBus) {
        this.eventBus = eventBus;
        this.dispatcher = dispatcher;
    }

    public void queryDocIds(final OneToManyCollection<ONE, MANY> collection,
            final int[] ids, final BaseDisplay display,
            final QueryHandler<ONE> handler) {

        // The wrapping handler passes the caller's cancellation state and failures through, so the
        // inner query stops or reports just as the caller's handler would.
        collection.query(ids, display, new QueryHandler<ONE>() {

            @Override
            public void onResult(final List<ONE> results) {
                // A HashSet drops duplicate ids, so an owner that appears twice in results is
                // fetched only once.
                HashSet<Integer> idsToFetch = new HashSet<Integer>();
                for (ONE item : results) {
                    RemoteSet<MANY> many = item.getMany();
                    if (many == null || many.isExpired()) {
                        idsToFetch.add(item.getId());
                    }
                }

                // Nothing to fetch: the results pass straight through and no ITEMS_UPDATED event
                // fires.
                if (idsToFetch.isEmpty()) {
                    if (handler != null) {
                        handler.onResult(results);
                    }
                    return;
                }
                // Cancellation is checked only after that shortcut, so a cancelled handler still
                // receives results when no fetch is needed.
                if (handler != null && handler.isCancelled()) {
                    return ;
                }
                ArrayList<ONE> updated = new ArrayList<ONE>();

                // Starts with whichever id the set yields first, so hash order decides the fetch
                // order, not the order of results.
                int id = idsToFetch.iterator().next();

                // idsToFetch and updated are shared along the whole chain and changed by each
                // success callback.
                fetchDocIds(id, idsToFetch, updated, collection, results, display, handler);

            }

            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                } else {
                    logger.log(Level.SEVERE, "Error", e);
                    eventBus.fireEvent(new ServerErrorEvent(e));
                }
            }

            @Override
            public boolean isCancelled() {
                // Without a handler the query is never treated as cancelled.
                return handler != null ? handler.isCancelled() : false;
            }
        });
    }

    private void fetchDocIds(int nextOwnerId, final HashSet<Integer> idsToFetch,
            final ArrayList<ONE> updated, final OneToManyCollection<ONE, MANY> collection,
            final List<ONE> results, final BaseDisplay display, final QueryHandler<ONE> handler) {

        // The owner is read from the collection by id, so it must be present there after the
        // query; setMany below changes that shared instance in place.
        final ONE item = collection.getById(nextOwnerId);
        logger.fine("Querying one2many for item id=" + item);
        QueryMany<ONE, MANY> action = new QueryMany<ONE, MANY>(
                collection.getManyType(), item);
        dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<MANY>>(display) {

            @Override
            public void onSuccess(QueryRemoteSetResult<MANY> value) {
                logger.fine("Got " + value.getRemoteSet().getCount() + " one2many ids for item " + item);
                // Replaces the owner's related set with the fetched RemoteSet.
                item.setMany(value.getRemoteSet());
                // Removing the id before the emptiness check is what ends the chain. Example: ids
                // {4, 9} take two requests, and the event fires after the second one succeeds.
                idsToFetch.remove(item.getId());
                updated.add(item);

                if (idsToFetch.isEmpty()) {
                    // All done
                    collection.fireEvent(new ModelChangedEvent<ONE>(ModelChangedEvent.Action.ITEMS_UPDATED, updated));
                    // If the handler was cancelled, the update event still fires because the
                    // owners have already changed; only the handler call is skipped.
                    if (handler != null && !handler.isCancelled()) {
                        handler.onResult(results);
                    }
                } else {
                    // A cancelled handler stops the chain partway: no event fires, and owners
                    // fetched so far keep their new sets.
                    if (handler != null && handler.isCancelled()) {
                        return ;
                    }
                    int nextId = idsToFetch.iterator().next();
                    // The next request is sent only after the previous one succeeds, so each chain
                    // has at most one QueryMany in flight.
                    fetchDocIds(nextId, idsToFetch, updated, collection, results,
                            display, handler);
                }

            }

            @Override
            public void onFailure(Throwable caught) {
                // A failed fetch ends the chain. The failure goes to the handler when there is one,
                // and no update event fires.
                if (handler != null) {
                    handler.onFailure(caught);
                } else {
                    logger.log(Level.SEVERE, "Error", caught);
                    eventBus.fireEvent(new ServerErrorEvent(caught));
                }
            }

        });
    }

}
