/*
 * Reports through two flags which preferences changed, delivered to the nested Handler via TYPE.
 * The color scheme flag is fixed at construction, while the document count flag can also be set
 * afterwards.
 */
package com.selririx.themescape.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class PreferencesChangedEvent extends GwtEvent<PreferencesChangedEvent.Handler> {
    public static Type<Handler> TYPE = new Type<Handler>();
    
    /**
     * user has changed color scheme
     */
    private final boolean colorSchemeChanged;

    /**
     * Leaves docCountChanged at the Java default of false.
     */
    public PreferencesChangedEvent(boolean colorSchemeChanged) {
        this.colorSchemeChanged = colorSchemeChanged;
    }
    
    public PreferencesChangedEvent(boolean colorSchemeChanged, boolean docCountChanged) {
        this.colorSchemeChanged = colorSchemeChanged;
        this.docCountChanged    = docCountChanged;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onPreferencesChanged(this);
    }
    
    public boolean isColorSchemeChanged() {
        return colorSchemeChanged;
    }

    public boolean isDocCountChanged() {
        return docCountChanged;
    }

    /**
     * Because of this setter, a handler may see the flag changed by code that holds the same event
     * object.
     */
    public void setDocCountChanged(boolean docCountChanged) {
        this.docCountChanged = docCountChanged;
    }

    public interface Handler extends EventHandler {
        void onPreferencesChanged(PreferencesChangedEvent event);
    }

    /**
     * Declared last but, like any field, initialized before a constructor body runs; it is the
     * only mutable field.
     */
    private boolean docCountChanged;
}
