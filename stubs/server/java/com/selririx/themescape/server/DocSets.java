package com.selririx.themescape.server;

import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ServiceException;
import com.selririx.themescape.shared.rpc.CombineSets.CombineMode;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the server's
 * remote-set store: the ordered (document id, rank) lists behind the RemoteSet handles, resolved
 * from a ref, local ids or an id range, built with a query's time-slice filter and sort order,
 * and combined. Sets are kept in memory, the least recently used dropped beyond 5000.
 */
final class DocSets {

    private static final String PREFIX = Long.toString(System.currentTimeMillis(), 36);
    private static int counter;

    private static final Map<String, Map<Integer, Integer>> STORE =
            new LinkedHashMap<String, Map<Integer, Integer>>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Map<Integer, Integer>> eldest) {
                    return size() > 5000;
                }
            };

    private DocSets() {
    }

    /** The documents of a set in set order, each with its rank. */
    static synchronized Map<Integer, Integer> resolve(RemoteSet<?> set) throws ServiceException {
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        if (set == null) {
            return items;
        }
        if (set.toString() != null) {
            Map<Integer, Integer> stored = STORE.get(set.toString());
            if (stored == null) {
                throw new ServiceException("The document set " + set + " has expired");
            }
            items.putAll(stored);
        } else if (set.getLocalIds() != null) {
            for (int id : set.getLocalIds()) {
                items.put(id, 0);
            }
        } else {
            for (int i = 0; i < set.getCount(); i++) {
                items.put(set.getRangeStartId() + i, 0);
            }
        }
        return items;
    }

    /**
     * Stores the documents that the action's time slice accepts, in its sort order, and returns
     * the handle, which carries the action and so its query options.
     */
    static QueryRemoteSetResult<ContentItemDTO> result(DemoMap map, MapAction<?> action, Map<Integer, Integer> items)
            throws ServiceException {
        QueryOptions options = action.getQueryOptions() != null ? action.getQueryOptions() : new QueryOptions();
        List<int[]> list = new ArrayList<int[]>();
        for (Map.Entry<Integer, Integer> e : items.entrySet()) {
            DocumentDTO doc = map.doc(e.getKey());
            if (options.getTimeSliceSelection() == null || options.getTimeSliceSelection().accept(doc.getDate())) {
                list.add(new int[]{e.getKey(), e.getValue()});
            }
        }
        Collections.sort(list, order(map, options.getSortOrder()));
        Map<Integer, Integer> sorted = new LinkedHashMap<Integer, Integer>();
        for (int[] item : list) {
            sorted.put(item[0], item[1]);
        }
        String ref;
        synchronized (DocSets.class) {
            ref = PREFIX + "-" + Integer.toString(++counter, 36);
            STORE.put(ref, sorted);
        }
        RemoteSet<ContentItemDTO> set = new RemoteSet<ContentItemDTO>(ref, sorted.size(), true);
        set.setAction(action);
        set.setSort(options.getSortOrder());
        return new QueryRemoteSetResult<ContentItemDTO>(set);
    }

    /**
     * UNION (or no mode) joins the sets, INTERSECT keeps what all hold, SUBSTRACT and DIFFERENCE
     * keep what the first holds and the others do not. A document keeps its highest rank.
     */
    static Map<Integer, Integer> combine(List<Map<Integer, Integer>> sets, CombineMode mode) {
        Map<Integer, Integer> result = new LinkedHashMap<Integer, Integer>();
        if (sets.isEmpty()) {
            return result;
        }
        if (mode == null || mode == CombineMode.UNION) {
            for (Map<Integer, Integer> set : sets) {
                for (Map.Entry<Integer, Integer> e : set.entrySet()) {
                    Integer rank = result.get(e.getKey());
                    result.put(e.getKey(), rank == null ? e.getValue() : Math.max(rank, e.getValue()));
                }
            }
            return result;
        }
        for (Map.Entry<Integer, Integer> e : sets.get(0).entrySet()) {
            boolean keep = true;
            int rank = e.getValue();
            for (Map<Integer, Integer> other : sets.subList(1, sets.size())) {
                boolean held = other.containsKey(e.getKey());
                keep &= mode == CombineMode.INTERSECT ? held : !held;
                rank = held ? Math.max(rank, other.get(e.getKey())) : rank;
            }
            if (keep) {
                result.put(e.getKey(), rank);
            }
        }
        return result;
    }

    private static Comparator<int[]> order(final DemoMap map, final QueryOptions.SortOrder sort) {
        return new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                DocumentDTO da = map.docs[a[0] - 1], db = map.docs[b[0] - 1];
                int c;
                switch (sort == null ? QueryOptions.SortOrder.SAMPLING_ORDER : sort) {
                    case TITLE_ORDER:
                        c = da.getTitle().compareToIgnoreCase(db.getTitle());
                        break;
                    case TITLE_ORDER_DESCENDING:
                        c = db.getTitle().compareToIgnoreCase(da.getTitle());
                        break;
                    case RANK_ORDER:
                        c = b[1] - a[1];
                        break;
                    case DATE_ORDER_ASCENDING:
                        c = da.getDate() - db.getDate();
                        break;
                    case DATE_ORDER_DESCENDING:
                        c = db.getDate() - da.getDate();
                        break;
                    default:
                        c = 0;
                }
                return c != 0 ? c : map.sampling[a[0] - 1] - map.sampling[b[0] - 1];
            }
        };
    }
}
