/*
 * Contract for a typed client-side collection of DTOs that can be iterated and looked up by id or
 * index over a backing list. It pairs local list operations with asynchronous fetch, query, save
 * and delete calls that report through a BaseDisplay and a QueryHandler or Callback. It also
 * tracks a current item and lets listeners register for model-change and current-object events.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.core.client.Callback;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.DisclosureRange;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.MapAction;

import java.util.Comparator;
import java.util.List;

public interface DTOCollection<T extends DTO> extends Iterable<T>, HasCollectionHandlers<T> {
    Class<T> getItemType();

    T getById(int id);

    T getByIndex(int index);

    /**
     * Takes a raw List, so the compiler does not check that its elements are of type T.
     */
    void setBackingList(List l);

    List<T> getBackingList();

    int indexOf(T obj);

    boolean isFetched();

    int size();

    void add(T item, boolean fire);

    void add(T item, int index);

    void remove(int index);

    void sort(Comparator<T> comparator);

    boolean contains(int id);

    void fetch(int[] ids, BaseDisplay display);

    void fetchAll(BaseDisplay display, Callback<List<T>, Throwable> callback);

    void query(int[] ids, BaseDisplay display, QueryHandler<T> handler);

    void queryVisibleItems(CoordBox extents, DisclosureRange range, boolean cooperative, BaseDisplay display,
            QueryHandler<T> handler);

    void query(MapAction<FetchObjectsResult<T>> action, BaseDisplay display, QueryHandler<T> handler);

    T getCurrent();

    void setCurrent(T current);

    void setCurrent(T item, boolean fire);

    void queryDocIds(int[] ids, BaseDisplay display, QueryHandler<T> results);

    void delete(int[] ids, BaseDisplay display);

    void save(T item, BaseDisplay display, QueryHandler<T> results);

    /**
     * Lets callers announce changes to items that are already in the collection, identified only
     * by their ids.
     */
    void fireItemsUpdated(int[] ids);

}
