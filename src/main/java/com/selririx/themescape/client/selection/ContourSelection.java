/*
 * Selects the documents of one contour, identified by an integer id stored under the place
 * parameter contour. fromPlace and toPlace round-trip that single value, equals and hashCode
 * depend only on it, and getDescription chooses an exact or inexact message for the document
 * count.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;

import java.util.Map;

public class ContourSelection implements Selection {
    
    private int contourId;
    
    public ContourSelection() {
    }
    
    public ContourSelection(int contourId) {
        this.contourId = contourId;
    }

    @Override
    public boolean updatesPlace() {
        return true;
    }

    @Override
    public void fromPlace(Map<String, String> request) {
        // contour is required; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        contourId = Integer.parseInt(request.get("contour"));
    }

    @Override
    public void toPlace(Map<String, String> request) {
        request.put("contour", contourId + "");
    }
    
    public int getContourId() {
        return contourId;
    }

    @Override
    public SelectionMode getMode() {
        return SelectionMode.CONTOUR;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ContourSelection other = (ContourSelection) obj;
        if (this.contourId != other.contourId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // With contourId 2 the hash is 97 * 5 + 2 = 487.
        hash = 97 * hash + this.contourId;
        return hash;
    }

    @Override
    public String toString() {
        return "ContourSelection{" + "contourId=" + contourId + '}';
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        if (exact) {
            return messages.selectionDocsInContour(docCount);
        }
        return messages.selectionDocsInContourInexact(docCount);
    }

    /**
     * Contour selections supply no status line and always return null.
     */
    @Override
    public String getStatusMessage(int docCount, boolean exact, UIMessages messages) {
        return null;
    }
}
