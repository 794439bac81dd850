/*
 * Carries a selection and the source it came from to handlers registered under TYPE; dispatch
 * calls onChangeSelection on each of them. The two-argument constructor sets sortOnly to false.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionMode;

public class ChangeSelectionEvent extends GwtEvent<ChangeSelectionHandler> {
    /**
     * A shared static key: handlers and fired events must use this same instance for delivery to
     * work.
     */
    public static Type<ChangeSelectionHandler> TYPE = new Type<ChangeSelectionHandler>();
    
    private final Selection selection;
    private final Selection.Source selectionSource;
    private boolean sortOnly = false;
    
    public ChangeSelectionEvent(Selection selection, Selection.Source selectionSource) {
        this(selection, selectionSource, false);
    }
    
    public ChangeSelectionEvent(Selection selection, Selection.Source selectionSource, boolean sortOnly) {
        this.selection = selection;
        this.selectionSource = selectionSource;
        this.sortOnly = sortOnly;
    }
    
    @Override
    public Type<ChangeSelectionHandler> getAssociatedType() {
        return TYPE;
    }
    
    @Override
    protected void dispatch(ChangeSelectionHandler handler) {
        handler.onChangeSelection(this);        
    }
    
    public Selection getSelection() {
        return selection;
    }
    
    public SelectionMode getMode() {
        // Returns null instead of failing when the event carries no selection.
        return selection != null ? selection.getMode() : null;
    }
    
    public Selection.Source getSelectionSource() {
        return selectionSource;
    }

    public boolean isSortOnly() {
        return sortOnly;
    }
}
