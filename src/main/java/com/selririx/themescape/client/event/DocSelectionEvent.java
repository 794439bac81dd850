/*
 * Carries a selection, its content items as a RemoteSet, the selection source and a sortOnly flag
 * to DocSelectionHandler instances registered under TYPE. The single constructor sets every field,
 * and all of them are final.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.RemoteSet;

public class DocSelectionEvent extends GwtEvent<DocSelectionHandler> {
    /**
     * A shared static key through which the event bus finds this event's handlers.
     */
    public static Type<DocSelectionHandler> TYPE = new Type<DocSelectionHandler>();
    
    private final Selection selection;
    private final RemoteSet<ContentItemDTO> items;
    private final Selection.Source selectionSource;
    private final boolean sortOnly;
    
    public DocSelectionEvent(Selection selection, RemoteSet<ContentItemDTO> items, 
            Selection.Source selectionSource, boolean sortOnly) {
        this.selection = selection;
        this.items = items;
        this.selectionSource = selectionSource;
        this.sortOnly = sortOnly;
    }
    
    @Override
    public Type<DocSelectionHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(DocSelectionHandler handler) {
        handler.onDocSelection(this);        
    }
    
    public RemoteSet<ContentItemDTO> getItems() {
        return items;
    }
    
    public SelectionMode getMode() {
        // Yields null when no selection is attached; the items are returned as given, whatever the
        // selection.
        return selection != null ? selection.getMode() : null;
    }
    
    public Selection getSelection() {
        return selection;
    }
    
    public Selection.Source getSelectionSource() {
        return selectionSource;
    }    
    
    public boolean isSortOnly() {
        return sortOnly;
    }
}
