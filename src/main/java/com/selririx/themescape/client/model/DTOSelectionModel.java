package com.selririx.themescape.client.model;

import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Selection model implementation that offers one mode of selection
 * through single selection as well as a multi selection mode.
 * <p/>
 * This class provides convenience interfaces to select/deselect
 * items without initiating a refresh call to all listeners on
 * the model for a selection change. This is useful if you need to
 * perform many many selections/deselections and only need a
 * single selection change event to fire at the end of the operation.
 */
public class DTOSelectionModel<T> extends MultiSelectionModel<T> {

    /**
     * Applied selection, keyed by getKey. With no key provider getKey returns the object itself,
     * so the key is the item and a null item gives a null key.
     */
    protected final Map<Object, T> selectedSet;

    /**
     * Pending changes not yet applied. There is one entry per object, so the last call for an
     * object wins.
     */
    protected final Map<T, Boolean> selectionChanges;

    protected boolean multiSelectionEnabled;

    public DTOSelectionModel() {
        super(null);
        selectedSet = new HashMap<Object, T>();
        selectionChanges = new HashMap<T, Boolean>();
    }

    protected DTOSelectionModel(Map<Object, T> selectedSet, Map<T, Boolean> selectionChanges) {
        super(null);
        this.selectedSet = selectedSet;
        this.selectionChanges = selectionChanges;
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        clear(true);
    }

    /**
     * {@inheritDoc}
     *
     * @param fireEventAndRefresh true if the selection changed event should be
     * fired after clear.
     */
    public void clear(boolean fireEventAndRefresh) {
        // Earlier pending changes are dropped, and a deselect is queued for everything currently
        // selected.
        selectionChanges.clear();
        for (T value : selectedSet.values()) {
            selectionChanges.put(value, false);
        }

        if (fireEventAndRefresh) {
            scheduleSelectionChangeEvent();
        } else {
            resolveChanges(false);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return A snapshot copy of the selected set.
     */
    public Set<T> getSelectedSet() {
        // Pending changes are applied before reading, so callers never see a stale selection.
        resolveChanges(true);
        return new HashSet<T>(selectedSet.values());
    }

    /**
     * Returns a copy of the pending changes, not the live map.
     */
    public HashMap<T, Boolean> getSelectionChanges() {
        return new HashMap<T, Boolean>(selectionChanges);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSelected(T object) {
        resolveChanges(true);
        return selectedSet.containsKey(getKey(object));
    }

    /**
     * {@inheritDoc}
     */
    public void setSelected(T object, boolean selected) {
        setSelected(object, selected, true);
    }

    /**
     * Only queues the change. It fires no event, does not clear in single-selection mode, and is
     * applied on the next read or resolve.
     */
    public void setSelected(T object) {
        selectionChanges.put(object, true);
    }

    /**
     * Selects or deselects an item. When fireEventAndRefresh is false the
     * change is applied immediately without firing a selection change event.
     */
    public void setSelected(T object, boolean selected, boolean fireEventAndRefresh) {
        // The clear queues deselects for all items. The put below then overwrites the entry for
        // this object, so reselecting the one selected item does not deselect it.
        if (!multiSelectionEnabled) {
            clear();
        }

        selectionChanges.put(object, selected);

        if (fireEventAndRefresh) {
            scheduleSelectionChangeEvent();
        } else {
            resolveChanges(false);
        }
    }

    @Override
    protected void fireSelectionChangeEvent() {
        // This resolves immediately and fires at most one event. A scheduled event that is still
        // pending is cancelled so it cannot fire a second time.
        if (isEventScheduled()) {
            setEventCancelled(true);
        }

        resolveChanges(true);
    }

    protected void resolveChanges(boolean fireEvent) {
        if (selectionChanges.isEmpty()) {
            return; // NO Op.
        }

        boolean changed = false;

        for (Map.Entry<T, Boolean> entry : selectionChanges.entrySet()) {
            T object = entry.getKey();
            boolean selected = entry.getValue();
            Object key = getKey(object);
            T oldValue = selectedSet.get(key);

            if (selected) {
                selectedSet.put(key, object);
                // Counts as a change only when nothing was stored under this key before.
                // Reselecting an item that is already selected fires nothing.
                Object oldKey = getKey(oldValue);
                if (!changed) {
                    changed = oldKey == null ? key != null : !oldKey.equals(key);
                }
            } else {
                // Deselecting an item that is not selected is not a change.
                if (oldValue != null) {    // Don't do unnecessary removes.
                    selectedSet.remove(key);
                    changed = true;
                }
            }
        }

        selectionChanges.clear();

        if (changed && fireEvent) {
            SelectionChangeEvent.fire(this);
        }
    }

    public void enableMultiselect(boolean multiSelectionEnabled, boolean fireEventAndRefresh) {
        if (this.multiSelectionEnabled == multiSelectionEnabled) {
            return;
        }

        this.multiSelectionEnabled = multiSelectionEnabled;

        // Turning multi-select off with two or more items selected clears all of them. A single
        // selected item is kept.
        if (!multiSelectionEnabled && selectedSet.size() > 1) {
            clear(fireEventAndRefresh);
        }
    }
}
