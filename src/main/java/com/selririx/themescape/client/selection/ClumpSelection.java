/*
 * Selects a clump identified by a single document id, stored under the place parameter doc.
 * fromPlace and toPlace round-trip that one value, and getDescription picks an exact or inexact
 * message for the document count. Equality and hashing depend only on docId.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;

import java.util.Map;

public class ClumpSelection implements Selection {

    private int docId;
    
    public ClumpSelection() {
    }
    
    public ClumpSelection(int docId) {
        this.docId = docId;
    }

    @Override
    public boolean updatesPlace() {
        return true;
    }

    @Override
    public void fromPlace(Map<String, String> request) {
        // The doc parameter is required; if it is absent, Integer.parseInt(null) throws
        // NumberFormatException.
        docId = Integer.parseInt(request.get("doc"));
    }

    @Override
    public void toPlace(Map<String, String> request) {
        request.put("doc", docId + "");
    }

    @Override
    public SelectionMode getMode() {
        return SelectionMode.CLUMP;
    }

    public int getDocId() {
        return docId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ClumpSelection other = (ClumpSelection) obj;
        if (this.docId != other.docId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // With docId 3 the hash is 47 * 5 + 3 = 238.
        hash = 47 * hash + this.docId;
        return hash;
    }

    @Override
    public String toString() {
        return "ClumpSelection{" + "docId=" + docId + '}';
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        // exact only chooses between the two message variants; the count passes through unchanged.
        if (exact) {
            return messages.selectionDocsInClump(docCount);
        }
        return messages.selectionDocsInClumpInexact(docCount);
    }

    @Override
    public String getStatusMessage(int docCount, boolean exact, UIMessages messages) {
        return null;
    }
}
