/*
 * Holds no state: it reports MARK mode and a marked-documents description. fromPlace and toPlace
 * read and write no parameters.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;

import java.util.Map;

public class MarkSelection implements Selection {

    @Override
    public SelectionMode getMode() {
        return SelectionMode.MARK;
    }

    @Override
    public String toString() {
        return "MarkSelection";
    }

    @Override
    public boolean updatesPlace() {
        return true;
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        // Ignores exact, so there is one message whatever the exactness.
        return messages.selectionMarkedDocs(docCount);
    }

    @Override
    public String getStatusMessage(int docCount, boolean exact, UIMessages messages) {
        return null;
    }

    /**
     * There is no state to restore, so the request is ignored.
     */
    @Override
    public void fromPlace(Map<String, String> request) {
    }

    @Override
    public void toPlace(Map<String, String> request) {
    }
}
