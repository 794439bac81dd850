package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.resources.UIMessages;

import java.util.Map;

/**
 * Implementations convert to and from place parameter maps. fromPlace must accept what toPlace
 * writes.
 */
public interface Selection {

    public enum Source {
        UI, HISTORY, DOCTABLE, API, TIMESLICES, QUERY
    }

    /**
     * 
     * @return The relevant selection mode 
     */
    SelectionMode getMode();
    
    /**
     * @return true if the Selection can be put in the URL and updates it.
     */
    boolean updatesPlace();
    
    /**
     * Set the state of the selection from a request
     * @param request 
     */
    void fromPlace(Map<String,String> request);
    
    /**
     * Add selection items to a request
     * @param request 
     */
    void toPlace(Map<String, String> request);

    /**
     * 
     * @param docCount The number of selected docs 
     * @param exact true if this selection is exact
     * @param messages A correctly-initialized UIMessages instance for internationalization
     * @return A short description of the selection
     */
    String getDescription(int docCount, boolean exact, UIMessages messages);

    /**
     * Get a status (e.g. "3 Documents in Selected Groups: Telecom, Banking")
     * @param docCount The number of selected docs 
     * @param exact true if this selection is exact
     * @param messages A correctly-initialized UIMessages instance for internationalization
     * @return  A status message (optional; may be null)
     */
    String getStatusMessage(int docCount, boolean exact, UIMessages messages);
}
