/*
 * GWT event that carries an Action saying what happened to a collection's items, together with the
 * affected DTO list. It is dispatched to ModelChangedHandler instances registered under the static
 * TYPE.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.event.shared.GwtEvent;
import com.selririx.themescape.shared.DTO;

import java.util.List;

/**
 * Events that have occurred on a particular holder's objects.
 */
public class ModelChangedEvent<T extends DTO> extends GwtEvent<ModelChangedHandler> {

    public enum Action {
        ITEMS_ADDED,
        ITEMS_REMOVED,
        ITEMS_UPDATED,
        ITEMS_REORDERED

    }

    /**
     * One Type instance serves every generic instantiation, so registering under TYPE does not
     * separate handlers by DTO type.
     */
    public static Type<ModelChangedHandler> TYPE = new Type<ModelChangedHandler>();

    private final Action action;
    /**
     * The list is stored as given and not copied, so handlers see the same list object the sender
     * passed in.
     */
    private final List<T> items;

    public ModelChangedEvent(Action action, List<T> dtos) {
        this.action = action;
        this.items = dtos;
    }

    public Type<ModelChangedHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(ModelChangedHandler handler) {
        handler.onModelChanged(this);
    }

    public Action getAction() {
        return action;
    }

    public List<T> getItems() {
        return items;
    }
}
