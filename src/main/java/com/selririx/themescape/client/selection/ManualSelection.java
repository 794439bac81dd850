/*
 * Selects a set of documents referenced by an opaque refid string, kept in the place under refid.
 * The value is copied as-is in both directions, and getDescription reports the document count in
 * an exact or inexact form. With no equals override, two instances are equal only when they are
 * the same object.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;

import java.util.Map;

public class ManualSelection implements Selection {

    private String refid;
     
    public ManualSelection() {
    }
    
    public ManualSelection(String refid) {
        this.refid = refid;
    }

    @Override
    public boolean updatesPlace() {
        return true;
    }

    @Override
    public void fromPlace(Map<String, String> request) {
        // A missing refid parameter sets the field to null.
        this.refid = request.get("refid");
    }

    @Override
    public void toPlace(Map<String, String> request) {
        // A null refid writes nothing, so the key is absent and a later fromPlace sets null again.
        if ( refid != null ) {
            request.put("refid", refid);
        }
    }

    @Override
    public SelectionMode getMode() {
        return SelectionMode.MANUAL;
    }

    public String getRefid() {
        return refid;
    }

    @Override
    public String toString() {
        return "ManualSelection{" + "refid=" + refid + '}';
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        if (exact) {
            return messages.selectionManualDocs(docCount);
        }
        return messages.selectionManualDocsInexact(docCount);
    }

    @Override
    public String getStatusMessage(int docCount, boolean exact, UIMessages messages) {
        return null;
    }
}
