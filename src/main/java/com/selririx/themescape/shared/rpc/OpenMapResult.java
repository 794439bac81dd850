/*
 * Result of opening a map, holding its descriptive data, its contours and its document figures.
 * The public constructor sets only the map id; every other field stays null or zero until its
 * setter runs, so readers must allow for unset values.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.ContourDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DisclosureConstants;
import com.selririx.themescape.shared.MapEntryDTO;

import java.util.SortedMap;

import net.customware.gwt.dispatch.shared.Result;

public class OpenMapResult implements Result {

    private String mapId;
    private String name;
    private CoordBox extents;
    private DisclosureConstants disclosureConstants;
    /**
     * Being a SortedMap, its entries iterate in ascending key order; the map is stored and
     * returned as given, not copied.
     */
    private SortedMap<Integer, Integer> contourParentIds;
    /**
     * Stored and returned as the same array, so changes through either side are shared.
     */
    private ContourDTO[] initialContours;
    /**
     * Both counts default to zero when their setters are never called.
     */
    private int docCount, maxDocId;
    private MapEntryDTO mapEntry;

    OpenMapResult() {
    }

    public OpenMapResult(String mapId) {
        this.mapId = mapId;
    }

    public String getMapId() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CoordBox getExtents() {
        return extents;
    }

    public void setExtents(CoordBox extents) {
        this.extents = extents;
    }

    public DisclosureConstants getDisclosureConstants() {
        return disclosureConstants;
    }

    public void setDisclosureConstants(DisclosureConstants disclosureConstants) {
        this.disclosureConstants = disclosureConstants;
    }

    public SortedMap<Integer, Integer> getContourParentIds() {
        return contourParentIds;
    }

    public void setContourParentIds(SortedMap<Integer, Integer> contourParentIds) {
        this.contourParentIds = contourParentIds;
    }

    public ContourDTO[] getInitialContours() {
        return initialContours;
    }

    public void setInitialContours(ContourDTO[] initialContours) {
        this.initialContours = initialContours;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public int getMaxDocId() {
        return maxDocId;
    }

    public void setMaxDocId(int maxDocId) {
        this.maxDocId = maxDocId;
    }

    public MapEntryDTO getMapEntry() {
        return mapEntry;
    }

    public void setMapEntry(MapEntryDTO mapEntry) {
        this.mapEntry = mapEntry;
    }
}
