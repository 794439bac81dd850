/*
 * Answers the client's dispatch calls. processCall hands the first RPC parameter to execute, which
 * runs one action at a time under a static lock, logs failures and turns runtime errors into
 * ServiceException. run unfolds batches recursively, looks up the demo map by the action's map id,
 * and answers object, listing, update and count actions directly. Every other action goes through
 * items, which builds an ordered map from document id to rank for DocSets.result. Remote sets sent
 * by the client are turned back into such maps with DocSets.resolve, and saves, deletions and flag
 * updates change the shared demo map in place.
 */
package com.selririx.themescape.server;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;
import com.selririx.themescape.client.dispatch.DefaultDispatchService;
import com.selririx.themescape.shared.CombinedAction;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.ContourDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.CursorInfo;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.LabelDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ServiceException;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.TopicDTO;
import com.selririx.themescape.shared.WritableDTO;
import com.selririx.themescape.shared.rpc.BatchAction;
import com.selririx.themescape.shared.rpc.BatchResult;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.DeleteObjects;
import com.selririx.themescape.shared.rpc.ExplicitQuery;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;
import com.selririx.themescape.shared.rpc.FetchObjects;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.OpenMap;
import com.selririx.themescape.shared.rpc.OpenMapResult;
import com.selririx.themescape.shared.rpc.PublishMap;
import com.selririx.themescape.shared.rpc.PublishMapResult;
import com.selririx.themescape.shared.rpc.QueryAll;
import com.selririx.themescape.shared.rpc.QueryAllContentItems;
import com.selririx.themescape.shared.rpc.QueryBoxContentItems;
import com.selririx.themescape.shared.rpc.QueryCircleContentItems;
import com.selririx.themescape.shared.rpc.QueryClumpContentItems;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRange;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRangeResult;
import com.selririx.themescape.shared.rpc.QueryDocTimeRange;
import com.selririx.themescape.shared.rpc.QueryDocTimeRangeResult;
import com.selririx.themescape.shared.rpc.QueryIdsResult;
import com.selririx.themescape.shared.rpc.QueryImplicitLinks;
import com.selririx.themescape.shared.rpc.QueryMany;
import com.selririx.themescape.shared.rpc.QueryMostRecentIds;
import com.selririx.themescape.shared.rpc.QueryPolygonContentItems;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopics;
import com.selririx.themescape.shared.rpc.QueryTopDocSetTopicsResult;
import com.selririx.themescape.shared.rpc.QueryVisibleIds;
import com.selririx.themescape.shared.rpc.SaveObject;
import com.selririx.themescape.shared.rpc.SerialAction;
import com.selririx.themescape.shared.rpc.TagObjects;
import com.selririx.themescape.shared.rpc.TagObjectsResult;
import com.selririx.themescape.shared.rpc.TruncateSet;
import com.selririx.themescape.shared.rpc.UpdatePublishFlag;
import com.selririx.themescape.shared.rpc.UpdateRecentIds;
import com.selririx.themescape.shared.rpc.VoidResult;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's GWT-RPC dispatch endpoint (module base + "dispatch"): every action the client sends is
 * answered from the in-memory demo map, computed from the action's input and query options.
 */
public class DispatchServlet extends RemoteServiceServlet implements DefaultDispatchService {

    private static final Logger logger = Logger.getLogger(DispatchServlet.class.getName());
    private static final Object LOCK = new Object();

    /**
     * Answers like RemoteServiceServlet, but writes a failure itself: GWT-RPC would read the
     * exception's message by reflection, which Java 16 and later refuse. A ServiceException goes
     * out as its type, its own field, then the message.
     */
    @Override
    public String processCall(RPCRequest request) throws SerializationException {
        try {
            return RPC.encodeResponseForSuccess(request.getMethod(),
                    execute((Action<?>) request.getParameters()[0]), request.getSerializationPolicy(),
                    request.getFlags());
        } catch (ServiceException e) {
            ServerSerializationStreamWriter stream = new ServerSerializationStreamWriter(
                    request.getSerializationPolicy());
            stream.setFlags(request.getFlags());
            stream.prepareToWrite();
            stream.writeString(SerializabilityUtil.encodeSerializedInstanceReference(ServiceException.class,
                    request.getSerializationPolicy()));
            stream.writeString(e.getStackTraceString());
            stream.writeString(e.getMessage());
            return "//EX" + stream.toString();
        }
    }

    @Override
    public Result execute(Action<?> action) throws ServiceException {
        synchronized (LOCK) {
            try {
                return run(action);
            } catch (ServiceException e) {
                logger.info(action.getClass().getSimpleName() + " failed: " + e.getMessage());
                throw e;
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Action failed: " + action, e);
                throw new ServiceException(e.toString());
            }
        }
    }

    private Result run(Action<?> action) throws ServiceException {
        if (action instanceof BatchAction) {
            BatchResult batch = new BatchResult();
            for (MapAction<?> inner : ((BatchAction) action).getBatch()) {
                batch.add(run(inner));
            }
            return batch;
        }
        if (!(action instanceof MapAction)) {
            throw new ServiceException("Unsupported action " + action.getClass().getName());
        }
        MapAction<?> a = (MapAction<?>) action;
        DemoMap map = DemoMap.get(a.getMapId());
        if (a instanceof OpenMap) {
            return openMap(map, ((OpenMap) a).isRequestContours());
        } else if (a instanceof FetchCursor) {
            return fetchCursor(map, (FetchCursor<?>) a);
        } else if (a instanceof QueryVisibleIds) {
            return visibleIds(map, (QueryVisibleIds<?>) a);
        } else if (a instanceof FetchObjects) {
            FetchObjects<?> f = (FetchObjects<?>) a;
            ArrayList<DTO> items = new ArrayList<DTO>();
            for (int id : f.getIds()) {
                items.add(object(map, f.getTypeNames()[0], id));
            }
            return new FetchObjectsResult<DTO>(items);
        } else if (a instanceof QueryAll) {
            return queryAll(map, ((QueryAll<?>) a).getTypeNames()[0]);
        } else if (a instanceof TagObjects) {
            return tag((TagObjects<?>) a);
        } else if (a instanceof QueryTopDocSetTopics) {
            return topTopics(map, (QueryTopDocSetTopics) a);
        } else if (a instanceof SaveObject) {
            return new FetchObjectsResult<DTO>(save(map, (SaveObject<?>) a));
        } else if (a instanceof DeleteObjects) {
            DeleteObjects<?> d = (DeleteObjects<?>) a;
            for (int id : d.getIds()) {
                if (isType(d.getTypeNames()[0], GroupDTO.class)) {
                    map.groups.remove(id);
                    map.groupItems.remove(id);
                } else {
                    map.slices.remove(id);
                }
            }
            return new VoidResult(true);
        } else if (a instanceof UpdatePublishFlag) {
            UpdatePublishFlag<?> u = (UpdatePublishFlag<?>) a;
            boolean groups = isType(u.getTypeNames()[0], GroupDTO.class);
            for (int pass = 0; pass < 2; pass++) {
                for (int id : pass == 0 ? u.getPublishIds() : u.getUnpublishIds()) {
                    if (groups && map.groups.containsKey(id)) {
                        map.groups.get(id).setPublished(pass == 0);
                    } else if (!groups && map.slices.containsKey(id)) {
                        map.slices.get(id).setPublished(pass == 0);
                    }
                }
            }
            return new VoidResult(true);
        } else if (a instanceof UpdateRecentIds) {
            UpdateRecentIds<?> u = (UpdateRecentIds<?>) a;
            map.recentIds.put(u.getTypeNames()[0], toArray(u.getIds()));
            return new VoidResult(true);
        } else if (a instanceof QueryMostRecentIds) {
            int[] ids = map.recentIds.get(((QueryMostRecentIds) a).getTypeName());
            return new QueryIdsResult(ids != null ? ids : new int[0]);
        } else if (a instanceof QueryDocTimeRange) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (DocumentDTO d : map.docs) {
                if (d.getDate() != DemoMap.NO_DATE) {
                    min = Math.min(min, d.getDate());
                    max = Math.max(max, d.getDate());
                }
            }
            return new QueryDocTimeRangeResult(min <= max ? new DateRange(min, max) : null);
        } else if (a instanceof QueryDocCountForDateRange) {
            DateRange[] ranges = ((QueryDocCountForDateRange) a).getRanges();
            int[] counts = new int[ranges.length];
            for (int i = 0; i < ranges.length; i++) {
                counts[i] = map.countInRange(ranges[i]);
            }
            return new QueryDocCountForDateRangeResult(counts);
        } else if (a instanceof PublishMap) {
            return new PublishMapResult(map.id, DemoMap.publish(map).id);
        }
        return DocSets.result(map, a, items(map, a));
    }

    private OpenMapResult openMap(DemoMap map, boolean requestContours) {
        OpenMapResult r = new OpenMapResult(map.id);
        r.setName(map.name);
        r.setExtents(map.extents);
        r.setDisclosureConstants(map.disclosure);
        r.setContourParentIds(new TreeMap<Integer, Integer>(map.contourParents));
        if (requestContours) {
            List<ContourDTO> initial = new ArrayList<ContourDTO>();
            for (ContourDTO c : map.contours.values()) {
                if (c.getDisclosure() <= map.disclosure.getBaseDisclosure()) {
                    initial.add(c);
                }
            }
            r.setInitialContours(initial.toArray(new ContourDTO[initial.size()]));
        }
        r.setDocCount(map.docs.length);
        r.setMaxDocId(map.docs.length);
        r.setMapEntry(map.entry);
        return r;
    }

    /**
     * From the position of startKey plus skip, up to count items in set order (inside the
     * viewport, if one is given). Keys are positions in the set.
     */
    private FetchCursorResult<ContentItemDTO> fetchCursor(DemoMap map, FetchCursor<?> f) throws ServiceException {
        List<Map.Entry<Integer, Integer>> set = new ArrayList<Map.Entry<Integer, Integer>>(
                DocSets.resolve(f.getRemoteSet()).entrySet());
        int start = Math.max(0, (f.getStartKey() != null ? Integer.parseInt(f.getStartKey()) : 0) + f.getSkip());
        List<ContentItemDTO> items = new ArrayList<ContentItemDTO>();
        int first = -1, i = start;
        CoordBox viewport = f.getViewport();
        for (; i < set.size() && items.size() < f.getCount(); i++) {
            DocumentDTO doc = map.doc(set.get(i).getKey());
            if (viewport == null || viewport.contains(doc.getX(), doc.getY())) {
                first = first < 0 ? i : first;
                items.add(new ContentItemDTO(doc.getId(), doc.getX(), doc.getY(), set.get(i).getValue()));
            }
        }
        CursorInfo cursor = new CursorInfo();
        cursor.setStartKey(String.valueOf(first < 0 ? start : first));
        cursor.setNextKey(i < set.size() ? String.valueOf(i) : null);
        cursor.setExactTotalSize(set.size());
        RemoteSet<ContentItemDTO> update = new RemoteSet<ContentItemDTO>(f.getRemoteSet().toString(), set.size(), true);
        update.setExpires(f.getRemoteSet().getExpires());
        update.setCursorInfo(cursor);
        FetchCursorResult<ContentItemDTO> result =
                new FetchCursorResult<ContentItemDTO>(items.toArray(new ContentItemDTO[items.size()]));
        result.putUpdates(update);
        return result;
    }

    /** Labels whose point, and contours whose bounding box, meet the window within the disclosure. */
    private QueryIdsResult visibleIds(DemoMap map, QueryVisibleIds<?> q) throws ServiceException {
        List<Integer> ids = new ArrayList<Integer>();
        int disclosure = q.getDisclosureRange().getEnd();
        if (isType(q.getTypeNames()[0], LabelDTO.class)) {
            for (LabelDTO l : map.labels.values()) {
                if (l.getDisclosure() <= disclosure && q.getWindow().contains(l.getX(), l.getY())) {
                    ids.add(l.getId());
                }
            }
        } else if (isType(q.getTypeNames()[0], ContourDTO.class)) {
            for (ContourDTO c : map.contours.values()) {
                if (c.getDisclosure() <= disclosure && q.getWindow().overlaps(c.getBoundingBox())) {
                    ids.add(c.getId());
                }
            }
        } else {
            throw new ServiceException("No visible objects of type " + q.getTypeNames()[0]);
        }
        return new QueryIdsResult(toArray(ids));
    }

    private DTO object(DemoMap map, String type, int id) throws ServiceException {
        DTO found = null;
        if (isType(type, DocumentDTO.class)) {
            found = map.doc(id);
        } else if (isType(type, LabelDTO.class)) {
            found = map.labels.get(id);
        } else if (isType(type, ContourDTO.class)) {
            found = map.contours.get(id);
        } else if (isType(type, TopicDTO.class)) {
            found = id >= 0 && id < map.topics.length ? map.topics[id] : null;
        } else if (isType(type, GroupDTO.class)) {
            found = map.groups.containsKey(id) ? group(map, map.groups.get(id)) : null;
        } else if (isType(type, TimeSliceDTO.class)) {
            found = map.slices.containsKey(id) ? slice(map, map.slices.get(id)) : null;
        } else if (isType(type, MapEntryDTO.class)) {
            found = map.entry;
        }
        if (found == null) {
            throw new ServiceException("Unknown " + type + " id: " + id);
        }
        return found;
    }

    private FetchObjectsResult<DTO> queryAll(DemoMap map, String type) throws ServiceException {
        ArrayList<DTO> items = new ArrayList<DTO>();
        if (isType(type, TopicDTO.class)) {
            Collections.addAll(items, map.topics);
        } else if (isType(type, GroupDTO.class)) {
            for (GroupDTO g : map.groups.values()) {
                items.add(group(map, g));
            }
        } else if (isType(type, TimeSliceDTO.class)) {
            for (TimeSliceDTO s : map.slices.values()) {
                items.add(slice(map, s));
            }
        } else {
            throw new ServiceException("Cannot list objects of type " + type);
        }
        return new FetchObjectsResult<DTO>(items);
    }

    private GroupDTO group(DemoMap map, GroupDTO stored) throws ServiceException {
        GroupDTO g = DemoMap.copy(stored);
        g.setDocCount(groupItems(map, stored).size());
        return g;
    }

    private TimeSliceDTO slice(DemoMap map, TimeSliceDTO s) {
        s.setDocCount(map.countInRange(s.getDateRange()));
        return s;
    }

    /** A search group's documents are its query's; a selection group's are its stored ids. */
    private Map<Integer, Integer> groupItems(DemoMap map, GroupDTO g) throws ServiceException {
        if (g.getType() == GroupDTO.GroupType.SEARCH) {
            return TextQuery.run(map, QueryType.BOOLEAN, g.getQuery());
        }
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        for (int id : map.groupItems.get(g.getId())) {
            items.put(id, 0);
        }
        return items;
    }

    private TagObjectsResult<ContentItemDTO> tag(TagObjects<?> t) throws ServiceException {
        List<Map<Integer, Integer>> tags = new ArrayList<Map<Integer, Integer>>();
        for (RemoteSet<?> set : t.getTags()) {
            tags.add(DocSets.resolve(set));
        }
        int[] result = new int[t.getIds().length];
        for (int i = 0; i < result.length; i++) {
            result[i] = TagObjectsResult.NO_TAG;
            for (int k = 0; k < tags.size(); k++) {
                if (tags.get(k).containsKey(t.getIds()[i])) {
                    result[i] = result[i] == TagObjectsResult.NO_TAG ? k : TagObjectsResult.MULTI_TAG;
                }
            }
        }
        return new TagObjectsResult<ContentItemDTO>(result);
    }

    /**
     * BY_DOC_FREQ: the topics most frequent among the first sourceCount documents of the set;
     * BY_TERM_FREQ: the topics of the set's first document, by occurrences of their term in it.
     */
    private QueryTopDocSetTopicsResult topTopics(DemoMap map, QueryTopDocSetTopics q) throws ServiceException {
        List<Integer> sample = new ArrayList<Integer>(DocSets.resolve(q.getRemoteSet()).keySet());
        sample = sample.subList(0, Math.min(sample.size(), Math.max(0, q.getSourceCount())));
        List<TopicDTO> found = new ArrayList<TopicDTO>();
        for (TopicDTO t : map.topics) {
            int frequency = 0;
            for (int id : sample) {
                map.doc(id);
                if (map.hasTopic(id - 1, t)) {
                    Integer n = map.counts.get(id - 1).get(t.getTerm());
                    frequency += q.getSelector() == QueryTopDocSetTopics.Selector.BY_TERM_FREQ && n != null ? n : 1;
                }
            }
            if (frequency > 0) {
                TopicDTO copy = new TopicDTO();
                copy.setId(t.getId());
                copy.setLabel(t.getLabel());
                copy.setTerm(t.getTerm());
                copy.setDocCount(t.getDocCount());
                copy.setFrequency(frequency);
                found.add(copy);
            }
        }
        Collections.sort(found, new Comparator<TopicDTO>() {
            @Override
            public int compare(TopicDTO a, TopicDTO b) {
                return a.getFrequency() != b.getFrequency() ? b.getFrequency() - a.getFrequency() : a.getId() - b.getId();
            }
        });
        found = found.subList(0, Math.min(found.size(), Math.max(0, q.getTargetCount())));
        return new QueryTopDocSetTopicsResult(found.toArray(new TopicDTO[found.size()]), sample.size());
    }

    private DTO save(DemoMap map, SaveObject<?> s) throws ServiceException {
        WritableDTO object = s.getObject();
        long now = System.currentTimeMillis();
        if (object instanceof LabelDTO) {
            LabelDTO label = map.labels.get(object.getId());
            if (label == null) {
                throw new ServiceException("Unknown label id: " + object.getId());
            }
            label.setText(((LabelDTO) object).getText());
            return label;
        } else if (object instanceof GroupDTO) {
            GroupDTO sent = (GroupDTO) object;
            GroupDTO g = DemoMap.copy(sent);
            if (g.getId() <= 0) {
                g.setId(map.groups.isEmpty() ? 1 : map.groups.lastKey() + 1);
                g.setCreateTimestamp(g.getCreateTimestamp() != 0 ? g.getCreateTimestamp() : now);
            }
            int[] ids = map.groupItems.get(g.getId());
            if (sent.getMany() != null) {
                ids = toArray(new ArrayList<Integer>(DocSets.resolve(sent.getMany()).keySet()));
            }
            map.groups.put(g.getId(), g);
            map.groupItems.put(g.getId(), ids != null ? ids : new int[0]);
            GroupDTO saved = group(map, g);
            saved.setMany(DocSets.result(map, s, groupItems(map, g)).getRemoteSet());
            return saved;
        } else if (object instanceof TimeSliceDTO) {
            TimeSliceDTO slice = (TimeSliceDTO) object;
            if (slice.getId() <= 0) {
                int id = 1;
                while (map.slices.containsKey(id)) {
                    id++;
                }
                if (id > Short.MAX_VALUE) {
                    throw new ServiceException("No time slice id left");
                }
                slice.setId(id);
                slice.setCreateTimestamp(slice.getCreateTimestamp() != 0 ? slice.getCreateTimestamp() : now);
            }
            if (slice.getPublishedChildrenIds() == null) {
                slice.setPublishedChildrenIds(new int[0]);
            }
            map.slices.put(slice.getId(), slice);
            return slice(map, slice);
        } else if (object instanceof MapEntryDTO) {
            map.entry.setPublishTitle(((MapEntryDTO) object).getPublishTitle());
            map.entry.setPublishDescription(((MapEntryDTO) object).getPublishDescription());
            map.entry.setModifiedTimestamp(now);
            return map.entry;
        }
        throw new ServiceException("Cannot save " + object.getClass().getName());
    }

    /** The documents, each with its rank, of an action that yields a document set. */
    private Map<Integer, Integer> items(DemoMap map, MapAction<?> a) throws ServiceException {
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        if (a instanceof QueryAllContentItems) {
            for (DocumentDTO d : map.docs) {
                items.put(d.getId(), 0);
            }
        } else if (a instanceof QueryImplicitLinks) {
            items = links(map, (QueryImplicitLinks) a);
        } else if (a instanceof QueryCircleContentItems) {
            QueryCircleContentItems q = (QueryCircleContentItems) a;
            CoordPoint c = q.getCenter();
            if (q.getDocId() != null) {
                DocumentDTO doc = map.doc(q.getDocId());
                c = new CoordPoint(doc.getX(), doc.getY());
                items.put(doc.getId(), 32767);
            }
            for (DocumentDTO d : map.docs) {
                double dist = Math.hypot(d.getX() - c.getX(), d.getY() - c.getY());
                if (!DemoMap.isUnmapped(d) && q.getRadius() > 0 && dist <= q.getRadius()) {
                    items.put(d.getId(), (int) (32767 * (1 - dist / (q.getRadius() + 1))));
                }
            }
        } else if (a instanceof QueryClumpContentItems) {
            QueryClumpContentItems q = (QueryClumpContentItems) a;
            DocumentDTO seed = map.doc(q.getDocId());
            List<DocumentDTO> members = new ArrayList<DocumentDTO>();
            members.add(seed);
            items.put(seed.getId(), 32767);
            for (int m = 0; m < members.size(); m++) {
                for (DocumentDTO d : map.docs) {
                    double fromSeed = Math.hypot(d.getX() - seed.getX(), d.getY() - seed.getY());
                    if (!items.containsKey(d.getId()) && !DemoMap.isUnmapped(d) && fromSeed <= q.getRadius()
                            && Math.hypot(d.getX() - members.get(m).getX(), d.getY() - members.get(m).getY())
                            <= q.getDistance()) {
                        members.add(d);
                        items.put(d.getId(), (int) (32767 * (1 - fromSeed / (q.getRadius() + 1))));
                    }
                }
            }
        } else if (a instanceof QueryBoxContentItems) {
            CoordBox box = ((QueryBoxContentItems) a).getBox();
            for (DocumentDTO d : map.docs) {
                if (!DemoMap.isUnmapped(d) && box.contains(d.getX(), d.getY())) {
                    items.put(d.getId(), 0);
                }
            }
        } else if (a instanceof QueryPolygonContentItems) {
            items = inside(map, ((QueryPolygonContentItems) a).getXy());
        } else if (a instanceof CombineSets) {
            List<Map<Integer, Integer>> sets = new ArrayList<Map<Integer, Integer>>();
            for (RemoteSet<?> set : ((CombineSets<?>) a).getRemoteSets()) {
                sets.add(DocSets.resolve(set));
            }
            items = DocSets.combine(sets, ((CombineSets<?>) a).getMode());
        } else if (a instanceof SerialAction) {
            SerialAction<?> serial = (SerialAction<?>) a;
            items = items(map, inner(a, serial.getFirst()));
            if (serial.getCombinedActions() != null) {
                for (CombinedAction next : serial.getCombinedActions()) {
                    List<Map<Integer, Integer>> pair = new ArrayList<Map<Integer, Integer>>();
                    pair.add(items);
                    pair.add(items(map, inner(a, next.getAction())));
                    items = next.getMode() == null ? pair.get(1) : DocSets.combine(pair, next.getMode());
                }
            }
        } else if (a instanceof TruncateSet) {
            TruncateSet<?> t = (TruncateSet<?>) a;
            for (Map.Entry<Integer, Integer> e : DocSets.resolve(t.getRemoteSet()).entrySet()) {
                if (items.size() < t.getLimit()) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        } else if (a instanceof ExplicitQuery) {
            items = TextQuery.run(map, ((ExplicitQuery) a).getType(), ((ExplicitQuery) a).getQuery());
        } else if (a instanceof QueryMany) {
            items = many(map, (QueryMany<?, ?>) a);
        } else {
            throw new ServiceException("Unsupported action " + a.getClass().getName());
        }
        return items;
    }

    /** A step of a serial chain runs on the chain's map and with its query options. */
    private MapAction<?> inner(MapAction<?> outer, MapAction<?> step) {
        step.setMapId(outer.getMapId());
        step.setQueryOptions(outer.getQueryOptions());
        return step;
    }

    /**
     * The centre document (the circle's document, or the one nearest its centre) and up to maxLinks
     * documents outside the circle that share topics with the documents in it, ranked by how many
     * circle documents hold each shared topic.
     */
    private Map<Integer, Integer> links(DemoMap map, QueryImplicitLinks q) throws ServiceException {
        QueryCircleContentItems circle = q.getDocId() != null ? new QueryCircleContentItems(q.getDocId(), q.getRadius())
                : new QueryCircleContentItems(q.getCenter(), q.getRadius());
        Map<Integer, Integer> inCircle = items(map, circle);
        int[] weight = new int[map.topics.length];
        for (int id : inCircle.keySet()) {
            for (int t = 1; t < weight.length; t++) {
                weight[t] += map.hasTopic(id - 1, map.topics[t]) ? 1 : 0;
            }
        }
        List<int[]> scored = new ArrayList<int[]>();
        for (DocumentDTO d : map.docs) {
            int score = 0;
            for (int t = 1; t < weight.length; t++) {
                score += map.hasTopic(d.getId() - 1, map.topics[t]) ? weight[t] : 0;
            }
            if (score > 0 && !inCircle.containsKey(d.getId()) && !DemoMap.isUnmapped(d)) {
                scored.add(new int[]{d.getId(), score});
            }
        }
        Collections.sort(scored, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[1] != b[1] ? b[1] - a[1] : a[0] - b[0];
            }
        });
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> e : inCircle.entrySet()) {
            if (items.isEmpty() || e.getValue() > items.values().iterator().next()) {
                items.clear();
                items.put(e.getKey(), e.getValue());
            }
        }
        int max = q.getMaxLinks() > 0 ? q.getMaxLinks() : 20;
        for (int[] s : scored.subList(0, Math.min(max, scored.size()))) {
            items.put(s[0], (int) (32767L * s[1] / scored.get(0)[1]));
        }
        return items;
    }

    /** Contour: the documents inside it; topic: those holding its term; group: its documents. */
    private Map<Integer, Integer> many(DemoMap map, QueryMany<?, ?> q) throws ServiceException {
        String type = q.getTypeNames()[0];
        int id = q.getContainerId();
        if (isType(type, ContourDTO.class) && map.contours.containsKey(id)) {
            return inside(map, map.contours.get(id).getCoordinates());
        } else if (isType(type, TopicDTO.class) && id >= 0 && id < map.topics.length) {
            Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
            for (int i = 0; i < map.docs.length; i++) {
                if (map.hasTopic(i, map.topics[id])) {
                    Integer n = map.counts.get(i).get(map.topics[id].getTerm());
                    items.put(i + 1, n != null ? Math.min(32767, 8192 * n) : 0);
                }
            }
            return items;
        } else if (isType(type, GroupDTO.class) && map.groups.containsKey(id)) {
            return groupItems(map, map.groups.get(id));
        }
        throw new ServiceException("Unknown " + type + " id: " + id);
    }

    private Map<Integer, Integer> inside(DemoMap map, int[] xy) {
        Polygon p = new Polygon();
        for (int i = 0; i + 1 < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
        for (DocumentDTO d : map.docs) {
            if (!DemoMap.isUnmapped(d) && p.contains(d.getX(), d.getY())) {
                items.put(d.getId(), 0);
            }
        }
        return items;
    }

    private static boolean isType(String typeName, Class<?> type) {
        return type.getName().equals(typeName);
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
