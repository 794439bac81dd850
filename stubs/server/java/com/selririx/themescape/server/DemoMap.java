/*
 * Builds and holds the demo maps the servlet answers from. On its first call, get creates a map
 * "demo" and a map "demo8" from the same seed; the second is version 8, with its top-level groups
 * moved under a "My Groups" folder. publish adds copies named after the source plus "-pub" and a
 * running number. The seeded constructor's steps depend on their order: topics are counted from
 * the documents' words, and labels are scored by topic. A published copy shares the generated
 * documents, topics and contours with its source, but gets its own labels and only the published
 * groups and time slices.
 */
package com.selririx.themescape.server;

import com.selririx.themescape.shared.ContourDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.DisclosureConstants;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.LabelDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.ServiceException;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.TopicDTO;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's map store: one in-memory demo map (documents on a 2-D landscape of hills, with dates,
 * topics, contours, labels, groups, time slices and a map entry), generated from a fixed seed,
 * and the published copies made from it. Nothing is persisted.
 */
final class DemoMap {

    static final int NO_DATE = 10010101;
    static final int MAX_COORD = 65535;

    private static final String[][] TERMS = {
        {"coral", "reef", "salinity", "plankton", "tide"},
        {"neural", "network", "learning", "gradient", "training"},
        {"solar", "battery", "turbine", "grid", "hydrogen"},
        {"vaccine", "immune", "antibody", "clinical", "virus"},
        {"polymer", "graphene", "alloy", "ceramic", "coating"},
        {"soil", "crop", "irrigation", "fertilizer", "harvest"}};
    private static final String[] FIELDS = {"Marine Science", "Machine Learning", "Energy Systems",
        "Immunology", "Materials", "Agronomy"};
    private static final int[][] CENTERS = {{14000, 16000}, {33000, 12000}, {52000, 18000},
        {15000, 46000}, {35000, 42000}, {52000, 49000}};
    private static final String[] PREFIXES = {"Effects of", "Advances in", "Notes on", "A survey of",
        "Modelling", "Measuring", "Rethinking", "Limits of"};
    private static final String[] NOUNS = {"dynamics", "systems", "variability", "design", "patterns",
        "methods"};
    private static final long CREATED = 1577836800000L;
    private static final int DOC_COUNT = 300;

    private static final Map<String, DemoMap> MAPS = new HashMap<String, DemoMap>();
    private static int published;

    final String id;
    final String name = "Demo map";
    final CoordBox extents = new CoordBox(0, 0, MAX_COORD, MAX_COORD);
    final DisclosureConstants disclosure = new DisclosureConstants();
    final DocumentDTO[] docs;
    /** Per document: its words (title and content, lower case) and their counts. */
    final List<List<String>> words;
    final List<Map<String, Integer>> counts;
    /** Per document: its place in the sampling order. */
    final int[] sampling;
    /** Index = topic id; topic 0 holds the documents without topics. */
    final TopicDTO[] topics;
    final Hill[] hills;
    final Hill dip;
    final Map<Integer, ContourDTO> contours;
    final SortedMap<Integer, Integer> contourParents;
    final Map<Integer, LabelDTO> labels = new TreeMap<Integer, LabelDTO>();
    final TreeMap<Integer, GroupDTO> groups = new TreeMap<Integer, GroupDTO>();
    final Map<Integer, int[]> groupItems = new HashMap<Integer, int[]>();
    final TreeMap<Integer, TimeSliceDTO> slices = new TreeMap<Integer, TimeSliceDTO>();
    final MapEntryDTO entry = new MapEntryDTO();
    final Map<String, int[]> recentIds = new HashMap<String, int[]>();

    static synchronized DemoMap get(String mapId) throws ServiceException {
        if (MAPS.isEmpty()) {
            MAPS.put("demo", new DemoMap("demo", 20240607L));
            // the same map as a newer map version, where groups can be copied
            DemoMap newer = new DemoMap("demo8", 20240607L);
            newer.entry.setVersion(8);
            newer.foldGroups();
            MAPS.put(newer.id, newer);
        }
        DemoMap map = MAPS.get(mapId);
        if (map == null) {
            throw new ServiceException("Unknown map id: " + mapId);
        }
        return map;
    }

    /**
     * Copies a map under a new id with its published groups and time slices; the copy is
     * published, so the client opens it read-only.
     */
    static synchronized DemoMap publish(DemoMap src) {
        DemoMap copy = new DemoMap(src, src.id + "-pub" + (++published));
        MAPS.put(copy.id, copy);
        return copy;
    }

    private DemoMap(String id, long seed) {
        this.id = id;
        disclosure.setMaxDisclosure(65535);
        disclosure.setMaxDocuments(1000000);
        disclosure.setVisibleDocsThreshold(500);
        Random rnd = new Random(seed);
        hills = new Hill[CENTERS.length];
        for (int h = 0; h < hills.length; h++) {
            hills[h] = new Hill(CENTERS[h][0], CENTERS[h][1], 150 + rnd.nextInt(100), 4200 + rnd.nextInt(1600),
                    rnd.nextDouble() * 6.28, rnd.nextDouble() * 6.28);
        }
        Hill hill = hills[1];
        double angle = 2.2, dist = 1.06 * hill.reach(angle);
        dip = new Hill((int) (hill.x + dist * Math.cos(angle)), (int) (hill.y + dist * Math.sin(angle)),
                (int) (0.15 * hill.peak), (int) (0.14 * hill.reach(angle)), 0, 0);
        docs = new DocumentDTO[DOC_COUNT];
        words = new ArrayList<List<String>>();
        counts = new ArrayList<Map<String, Integer>>();
        for (int i = 0; i < DOC_COUNT; i++) {
            docs[i] = makeDocument(i + 1, rnd);
            List<String> w = tokens(docs[i].getTitle() + " " + docs[i].getContent());
            Map<String, Integer> c = new HashMap<String, Integer>();
            for (String word : w) {
                c.put(word, c.containsKey(word) ? c.get(word) + 1 : 1);
            }
            words.add(w);
            counts.add(c);
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < DOC_COUNT; i++) {
            order.add(i);
        }
        Collections.shuffle(order, rnd);
        sampling = new int[DOC_COUNT];
        for (int i = 0; i < DOC_COUNT; i++) {
            sampling[order.get(i)] = i;
        }
        topics = makeTopics();
        contours = new LinkedHashMap<Integer, ContourDTO>();
        contourParents = new TreeMap<Integer, Integer>();
        makeContours();
        makeLabels();
        makeGroups();
        makeSlices();
        entry.setDocCount(DOC_COUNT);
        entry.setVersion(7);
        entry.setCreateTimestamp(CREATED);
        entry.setModifiedTimestamp(CREATED);
        entry.setPublishTitle(name);
        entry.setPublishDescription("Six research fields laid out as hills, 1995 to 2014.");
        entry.setDateDisplayName("Date");
        entry.setSecondaryTitleDisplayName("Journal");
    }

    private DemoMap(DemoMap src, String id) {
        this.id = id;
        disclosure.setMaxDisclosure(src.disclosure.getMaxDisclosure());
        disclosure.setMaxDocuments(src.disclosure.getMaxDocuments());
        disclosure.setVisibleDocsThreshold(src.disclosure.getVisibleDocsThreshold());
        docs = src.docs;
        words = src.words;
        counts = src.counts;
        sampling = src.sampling;
        topics = src.topics;
        hills = src.hills;
        dip = src.dip;
        contours = src.contours;
        contourParents = src.contourParents;
        for (LabelDTO l : src.labels.values()) {
            labels.put(l.getId(), label(l.getId(), l.getX(), l.getY(), l.getDisclosure(), l.isPeak(), l.getRadius(),
                    l.getText()));
        }
        for (GroupDTO g : src.groups.values()) {
            if (g.isPublished()) {
                groups.put(g.getId(), copy(g));
                groupItems.put(g.getId(), src.groupItems.get(g.getId()));
            }
        }
        for (TimeSliceDTO s : src.slices.values()) {
            if (s.isPublished()) {
                slices.put(s.getId(), copy(s));
            }
        }
        entry.setDocCount(src.entry.getDocCount());
        entry.setVersion(src.entry.getVersion());
        entry.setCreateTimestamp(System.currentTimeMillis());
        entry.setModifiedTimestamp(entry.getCreateTimestamp());
        entry.setPublishTitle(src.entry.getPublishTitle());
        entry.setPublishDescription(src.entry.getPublishDescription());
        entry.setDateDisplayName(src.entry.getDateDisplayName());
        entry.setSecondaryTitleDisplayName(src.entry.getSecondaryTitleDisplayName());
        entry.setPublished(true);
    }

    DocumentDTO doc(int docId) throws ServiceException {
        if (docId < 1 || docId > docs.length) {
            throw new ServiceException("Unknown document id: " + docId);
        }
        return docs[docId - 1];
    }

    static boolean isUnmapped(DocumentDTO doc) {
        return (doc.getX() == 0 && doc.getY() == 0) || (doc.getX() == MAX_COORD && doc.getY() == MAX_COORD);
    }

    /** Elevation 0..255 of a map point: the hills (far apart, so each outline holds), less the dip. */
    double elevation(double x, double y) {
        double e = 0;
        for (Hill h : hills) {
            e += h.height(x, y);
        }
        return Math.max(0, Math.min(255, e - dip.height(x, y)));
    }

    int countInRange(DateRange range) {
        int n = 0;
        for (DocumentDTO d : docs) {
            if (d.getDate() != NO_DATE && range.within(d.getDate())) {
                n++;
            }
        }
        return n;
    }

    /** Whether a document holds the topic's term; for topic 0, whether it holds no topic term. */
    boolean hasTopic(int docIndex, TopicDTO topic) {
        if (topic.getId() != 0) {
            return counts.get(docIndex).containsKey(topic.getTerm());
        }
        for (String[] terms : TERMS) {
            for (String term : terms) {
                if (counts.get(docIndex).containsKey(term)) {
                    return false;
                }
            }
        }
        return true;
    }

    static List<String> tokens(String text) {
        List<String> list = new ArrayList<String>();
        for (String w : text.toLowerCase().split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                list.add(w);
            }
        }
        return list;
    }

    static GroupDTO copy(GroupDTO g) {
        GroupDTO c = new GroupDTO();
        c.setId(g.getId());
        c.setName(g.getName());
        c.setType(g.getType());
        c.setCreationType(g.getCreationType());
        c.setQuery(g.getQuery());
        c.setGroupColor(g.getGroupColor());
        c.setDocCount(g.getDocCount());
        c.setParentId(g.getParentId());
        c.setIsParent(g.isIsParent());
        c.setPublished(g.isPublished());
        c.setCreateTimestamp(g.getCreateTimestamp());
        c.setModifiedTimestamp(g.getModifiedTimestamp());
        return c;
    }

    static TimeSliceDTO copy(TimeSliceDTO s) {
        TimeSliceDTO c = new TimeSliceDTO();
        c.setId(s.getId());
        c.setName(s.getName());
        c.setDateRange(s.getDateRange());
        c.setIntervalMonths(s.getIntervalMonths());
        c.setSpanMonths(s.getSpanMonths());
        c.setPublished(s.isPublished());
        c.setPublishedChildrenIds(s.getPublishedChildrenIds());
        c.setDocCount(s.getDocCount());
        c.setCreateTimestamp(s.getCreateTimestamp());
        c.setModifiedTimestamp(s.getModifiedTimestamp());
        return c;
    }

    private DocumentDTO makeDocument(int docId, Random rnd) {
        DocumentDTO d = new DocumentDTO();
        d.setId(docId);
        d.setGuid(String.format("DEMO%05d", docId));
        d.setMime("text/html");
        int year = 1995 + rnd.nextInt(20);
        d.setDate(docId % 60 == 0 ? NO_DATE : DateRange.toDate(year, 1 + rnd.nextInt(12),
                1 + rnd.nextInt(28)));
        if (docId > DOC_COUNT - 2) {
            d.setTitle("Archive record " + (docId - DOC_COUNT + 2));
            d.setSource("Archive");
            d.setContent("The archive record holds a scanned page. The results are not indexed yet.");
            return d;
        }
        int h = (docId - 1) % hills.length;
        Hill hill = hills[h];
        String[] terms = TERMS[h];
        if ((docId - 1) / hills.length < 8) {
            // the hill's core: a tight clump around its peak
            d.setX((int) Math.round(hill.x + rnd.nextGaussian() * 12));
            d.setY((int) Math.round(hill.y + rnd.nextGaussian() * 12));
        } else {
            double a = rnd.nextDouble() * 2 * Math.PI;
            double r = Math.min(1.2, Math.abs(rnd.nextGaussian()) * 0.5) * hill.reach(a);
            d.setX(clamp(hill.x + r * Math.cos(a)));
            d.setY(clamp(hill.y + r * Math.sin(a)));
        }
        List<String> picked = new ArrayList<String>(Arrays.asList(terms));
        Collections.shuffle(picked, rnd);
        picked = picked.subList(0, 3 + rnd.nextInt(3));
        if (rnd.nextInt(4) == 0) {
            String[] other = TERMS[(h + 1 + rnd.nextInt(hills.length - 1)) % hills.length];
            picked.add(other[rnd.nextInt(other.length)]);
        }
        StringBuilder content = new StringBuilder("This study of ").append(picked.get(0)).append(" and ")
                .append(picked.get(1)).append(" reports new data on ").append(picked.get(2)).append(". ");
        for (String t : picked.subList(3, picked.size())) {
            content.append("A ").append(t).append(" model shows effects in the field. ");
        }
        if (rnd.nextBoolean()) {
            content.append("Further ").append(picked.get(0)).append(" analysis follows. ");
        }
        content.append("The results on ").append(picked.get(1)).append(" are discussed.");
        d.setContent(content.toString());
        d.setTitle(PREFIXES[rnd.nextInt(PREFIXES.length)] + " " + picked.get(0) + " "
                + NOUNS[rnd.nextInt(NOUNS.length)] + (rnd.nextBoolean() ? " and " + picked.get(2) : ""));
        if (rnd.nextBoolean()) {
            d.setTitle2("Journal of " + FIELDS[h]);
        }
        d.setSource(FIELDS[h] + " Library");
        return d;
    }

    private static int clamp(double v) {
        return (int) Math.max(1, Math.min(MAX_COORD - 1, Math.round(v)));
    }

    private TopicDTO[] makeTopics() {
        TopicDTO[] list = new TopicDTO[1 + TERMS.length * TERMS[0].length];
        list[0] = topic(0, "Documents without topics", "");
        for (int h = 0; h < TERMS.length; h++) {
            for (int j = 0; j < TERMS[h].length; j++) {
                String term = TERMS[h][j];
                list[1 + h * TERMS[h].length + j] = topic(1 + h * TERMS[h].length + j,
                        Character.toUpperCase(term.charAt(0)) + term.substring(1), term);
            }
        }
        for (TopicDTO t : list) {
            int n = 0;
            for (int i = 0; i < docs.length; i++) {
                if (hasTopic(i, t)) {
                    n++;
                }
            }
            t.setDocCount(n);
        }
        return list;
    }

    private static TopicDTO topic(int topicId, String label, String term) {
        TopicDTO t = new TopicDTO();
        t.setId(topicId);
        t.setLabel(label);
        t.setTerm(term);
        return t;
    }

    /** Per hill three or four nested levels, plus one depression; ids rise with elevation. */
    private void makeContours() {
        List<Object[]> specs = new ArrayList<Object[]>();
        for (int h = 0; h < hills.length; h++) {
            Object[] parent = null;
            double[] levels = h < 2 ? new double[]{0.2, 0.45, 0.7, 0.88} : new double[]{0.2, 0.45, 0.7};
            for (int k = 0; k < levels.length; k++) {
                int elevation = (int) Math.round(levels[k] * hills[h].peak);
                Object[] spec = {hills[h].outline(elevation), elevation, true, 32 << Math.max(0, k - 1), parent,
                        k + 1, h, null};
                specs.add(spec);
                parent = spec;
                if (h == 1 && k == 0) {
                    specs.add(new Object[]{dip.outline(dip.peak / 2.0), (int) Math.round(0.3 * hills[h].peak), false,
                        64, spec, 2, h, null});
                }
            }
        }
        Collections.sort(specs, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return (Integer) a[1] - (Integer) b[1];
            }
        });
        for (int i = 0; i < specs.size(); i++) {
            specs.get(i)[7] = i + 1;
        }
        for (Object[] spec : specs) {
            int[] xy = (int[]) spec[0];
            ContourDTO c = new ContourDTO();
            c.setId((Integer) spec[7]);
            c.setCoordinates(xy);
            c.setElevation((Integer) spec[1]);
            c.setIncreasing((Boolean) spec[2]);
            c.setDisclosure((Integer) spec[3]);
            c.setLevel((Integer) spec[5]);
            Object[] parent = (Object[]) spec[4];
            c.setParentId(parent == null ? -1 : (Integer) parent[7]);
            String[] terms = TERMS[(Integer) spec[6]];
            c.setLabel(terms[0] + ":" + terms[1]);
            Polygon p = new Polygon();
            for (int j = 0; j < xy.length; j += 2) {
                p.addPoint(xy[j], xy[j + 1]);
            }
            java.awt.Rectangle b = p.getBounds();
            c.setBoundingBox(new CoordBox(b.x, b.y, b.width, b.height));
            int n = 0;
            for (DocumentDTO d : docs) {
                if (!isUnmapped(d) && p.contains(d.getX(), d.getY())) {
                    n++;
                }
            }
            c.setDocCount(n);
            contours.put(c.getId(), c);
            contourParents.put(c.getId(), c.getParentId());
        }
    }

    /** A peak label per hill, two regional ones per hill, and two between hills. */
    private void makeLabels() {
        for (Hill h : hills) {
            addLabel(h.x, h.y, 32, true, (int) h.reach(0));
            addLabel(h.x + 0.7 * h.reach(0.8) * Math.cos(0.8), h.y + 0.7 * h.reach(0.8) * Math.sin(0.8), 128, false,
                    (int) (0.35 * h.reach(0.8)));
            addLabel(h.x + 0.4 * h.reach(3.5) * Math.cos(3.5), h.y + 0.4 * h.reach(3.5) * Math.sin(3.5), 512, false,
                    (int) (0.3 * h.reach(3.5)));
        }
        for (int[] pair : new int[][]{{0, 1}, {3, 4}}) {
            Hill a = hills[pair[0]], b = hills[pair[1]];
            addLabel((a.x + b.x) / 2.0, (a.y + b.y) / 2.0, 64, false,
                    (int) (Math.hypot(a.x - b.x, a.y - b.y) / 2));
        }
    }

    /** The label text: the three topics most frequent among the documents within radius. */
    private void addLabel(double x, double y, int disclosure, boolean peak, int radius) {
        int[] freq = new int[topics.length];
        int n = 0;
        for (int i = 0; i < docs.length; i++) {
            if (!isUnmapped(docs[i]) && Math.hypot(docs[i].getX() - x, docs[i].getY() - y) <= radius) {
                n++;
                for (int t = 1; t < topics.length; t++) {
                    freq[t] += hasTopic(i, topics[t]) ? 1 : 0;
                }
            }
        }
        if (n == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < 3; line++) {
            int best = 1;
            for (int t = 1; t < topics.length; t++) {
                best = freq[t] > freq[best] ? t : best;
            }
            text.append(line == 0 ? "" : ":").append(topics[best].getLabel())
                    .append(String.format(" [Score=%.2f]", freq[best] / (double) n));
            freq[best] = -1;
        }
        int labelId = labels.size() + 1;
        labels.put(labelId, label(labelId, clamp(x), clamp(y), disclosure, peak, radius, text.toString()));
    }

    private static LabelDTO label(int labelId, int x, int y, int disclosure, boolean peak, int radius, String text) {
        LabelDTO l = new LabelDTO();
        l.setId(labelId);
        l.setX(x);
        l.setY(y);
        l.setDisclosure(disclosure);
        l.setPeak(peak);
        l.setRadius(radius);
        l.setText(text);
        return l;
    }

    private void makeGroups() {
        addGroup(GroupDTO.GroupType.SEARCH, "Coral reefs", "coral & reef", true, null, null);
        addGroup(GroupDTO.GroupType.SEARCH, "Learning", "learn*", false, "0xFFCC3300", null);
        List<Integer> early = new ArrayList<Integer>();
        for (DocumentDTO d : docs) {
            if (d.getDate() != NO_DATE && d.getDate() < 19980101 && early.size() < 12) {
                early.add(d.getId());
            }
        }
        addGroup(GroupDTO.GroupType.SELECTION, "Early documents", null, false, null, early);
        List<Integer> core = new ArrayList<Integer>();
        for (int k = 0; k < 8; k++) {
            core.add(3 + k * hills.length);
        }
        addGroup(GroupDTO.GroupType.SELECTION, "Energy core", null, false, null, core);
        // A folder row with one group under it.
        addGroup(GroupDTO.GroupType.SELECTION, "Fields", null, false, null, null);
        groups.lastEntry().getValue().setIsParent(true);
        addGroup(GroupDTO.GroupType.SEARCH, "Tides", "tide", false, null, null);
        groups.lastEntry().getValue().setParentId(groups.lastKey() - 1);
    }

    /** Newer map versions keep every group in a folder: the top-level groups move into one. */
    private void foldGroups() {
        addGroup(GroupDTO.GroupType.SELECTION, "My Groups", null, false, null, null);
        GroupDTO folder = groups.lastEntry().getValue();
        folder.setIsParent(true);
        folder.setCreationType(GroupDTO.GroupCreationType.MANUAL);
        for (GroupDTO g : groups.values()) {
            if (!g.isIsParent() && g.getParentId() == 0) {
                g.setParentId(folder.getId());
            }
        }
    }

    private void addGroup(GroupDTO.GroupType type, String groupName, String query, boolean isPublished,
            String color, List<Integer> items) {
        GroupDTO g = new GroupDTO();
        g.setId(groups.size() + 1);
        g.setType(type);
        g.setName(groupName);
        g.setQuery(query);
        g.setPublished(isPublished);
        g.setGroupColor(color);
        g.setCreateTimestamp(CREATED);
        g.setModifiedTimestamp(CREATED);
        groups.put(g.getId(), g);
        int[] ids = new int[items == null ? 0 : items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i);
        }
        groupItems.put(g.getId(), ids);
    }

    private void makeSlices() {
        addSlice("1995 to 2004", new DateRange(19950101, 20041231), 0, false, new int[0]);
        addSlice("By decade", new DateRange(19950101, 20141231), 120, true, new int[]{(2 << 16) | 1, (2 << 16) | 2});
        addSlice("Years 2005 to 2009", new DateRange(20050101, 20091231), 12, false, new int[0]);
        addSlice("Recent", new DateRange(20100101, 20141231), 0, true, new int[0]);
    }

    private void addSlice(String sliceName, DateRange range, int months, boolean isPublished, int[] children) {
        TimeSliceDTO s = new TimeSliceDTO();
        s.setId(slices.size() + 1);
        s.setName(sliceName);
        s.setDateRange(range);
        s.setIntervalMonths(months);
        s.setSpanMonths(months);
        s.setPublished(isPublished);
        s.setPublishedChildrenIds(children);
        s.setCreateTimestamp(CREATED);
        s.setModifiedTimestamp(CREATED);
        slices.put(s.getId(), s);
    }

    /** A hill of the elevation model: peak * exp(-(d/reach)^2), its reach varying with the angle. */
    static final class Hill {
        final int x, y, peak, radius;
        private final double phase2, phase3;

        Hill(int x, int y, int peak, int radius, double phase2, double phase3) {
            this.x = x;
            this.y = y;
            this.peak = peak;
            this.radius = radius;
            this.phase2 = phase2;
            this.phase3 = phase3;
        }

        double reach(double angle) {
            return radius * (1 + 0.15 * Math.cos(2 * angle + phase2) + 0.08 * Math.cos(3 * angle + phase3));
        }

        double height(double px, double py) {
            double d = Math.hypot(px - x, py - y) / reach(Math.atan2(py - y, px - x));
            return peak * Math.exp(-d * d);
        }

        /** The closed outline where the hill has the given elevation, 48 points. */
        int[] outline(double elevation) {
            int[] xy = new int[96];
            double scale = Math.sqrt(Math.log(peak / elevation));
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI / 24;
                xy[2 * i] = clamp(x + scale * reach(a) * Math.cos(a));
                xy[2 * i + 1] = clamp(y + scale * reach(a) * Math.sin(a));
            }
            return xy;
        }
    }
}
