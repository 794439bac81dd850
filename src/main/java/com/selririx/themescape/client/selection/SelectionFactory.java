/*
 * Builds a Selection from a SelectionMode and a place request. It picks the implementation class
 * for the mode and creates it with GWT.create. Every request parameter is URL-decoded into a plain
 * map, which is handed to the selection's fromPlace to restore its state.
 */
package com.selririx.themescape.client.selection;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;

import java.util.HashMap;
import java.util.Map;

public class SelectionFactory {

    public Selection createFromPlace(SelectionMode mode, PlaceRequest request) {
        Selection selection = null;
        // CIRCLE, LINKS and DOCUMENT all create a CircleSelection; its type parameter tells them
        // apart.
        switch (mode) {
            case CONTOUR:
                // For a plain class with no rebind rule, GWT.create acts like calling the
                // no-argument constructor, which each selection class provides.
                selection = GWT.create(ContourSelection.class);
                break;
            case GROUP:
                selection = GWT.create(GroupSelection.class);
                break;
            case CIRCLE:
            case LINKS:
            case DOCUMENT:
                selection = GWT.create(CircleSelection.class);
                break;
            case CLUMP:
                selection = GWT.create(ClumpSelection.class);
                break;
            case MANUAL:
                selection = GWT.create(ManualSelection.class);
                break;
            case MARK:
                selection = GWT.create(MarkSelection.class);
                break;
        }
        // TOPIC, which no selection reports, leaves selection null, and the fromPlace call below
        // then throws NullPointerException.
        Map<String,String> params = new HashMap<>();
        for (String name : request.getParameterNames()) {
            // Values are decoded here, so fromPlace always sees decoded text, e.g. a comma that
            // arrived percent-encoded.
            String value = URL.decode(request.getParameter(name, null));
            params.put(name, value);
        }
        // Parse errors from fromPlace, such as NumberFormatException on a missing number, pass
        // straight to the caller.
        selection.fromPlace(params);
        
        return selection;
    }
}
