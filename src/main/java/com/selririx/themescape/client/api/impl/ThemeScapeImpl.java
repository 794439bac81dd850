/*
 * Exported top-level ThemeScape entry point that places the main widget in the page, opens maps
 * and hands out the injected sub-APIs. attach either fills the browser window through
 * RootLayoutPanel or embeds the widget in an element given by id, then reveals the current place.
 * openMap first starts loading preferences, then dispatches an OpenMap command, and on success
 * fires a MapOpenedEvent on the shared event bus before notifying the caller. After a successful
 * load, every PreferencesChangedEvent triggers a save. The getters return the same injected
 * instances on every call.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.selririx.themescape.client.api.CompletionCallback;
import com.selririx.themescape.client.api.ContentItemSelection;
import com.selririx.themescape.client.api.LayoutManager;
import com.selririx.themescape.client.api.SelectionPage;
import com.selririx.themescape.client.api.ThemeScape;
import com.selririx.themescape.client.api.UndoManager;
import com.selririx.themescape.client.api.Viewport;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.dispatch.ServletMapper;
import com.selririx.themescape.client.dispatch.ThemscapeDispatchAsync;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.rpc.OpenMap;
import com.selririx.themescape.shared.rpc.OpenMapResult;

import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implements the ThemeScape interface
 */
@Export("ThemeScape")
@ExportPackage("")
public class ThemeScapeImpl implements ThemeScape {

    /**
     * Only used to log preference load and save outcomes.
     */
    private static Logger logger = java.util.logging.Logger.getLogger(ThemeScapeImpl.class.getName());

    private final PlaceManager placeManager;
    private final EventBus eventBus;
    private final DispatchAsync dispatcher;
    private final ViewportDisplay display;
    private final BaseDisplay progressDisplay;
    private final UndoManagerImpl undoManager;
    private final ViewportImpl viewport;
    private final LayoutManagerImpl layoutManager;
    private final ContentItemSelectionImpl selectionManager;
    private final MainDisplay mainDisplay;
    private final SelectionPageImpl selectionPage;
    private final Preferences prefs;
    private final Parameters params;
    private final ServletMapper servletMapper;
    /**
     * Holds the current preference save handler. It is null until the first successful preference
     * load.
     */
    private HandlerRegistration prefsSaveRegistration;

    @NoExport
    @Inject
    public ThemeScapeImpl(PlaceManager placeMananger, EventBus eventBus,
                          DispatchAsync dispatcher, ViewportDisplay display,
                          UndoManagerImpl undoManager, LayoutManagerImpl layoutManager,
                          ContentItemSelectionImpl selection, SelectionPageImpl selectionPage,
                          ViewportImpl viewport, Preferences prefs, Parameters params,
                          ServletMapper servletMapper, BaseDisplay progressDisplay, MainDisplay mainDisplay) {
        this.placeManager = placeMananger;
        this.eventBus = eventBus;
        this.dispatcher = dispatcher;
        this.display = display;
        this.undoManager = undoManager;
        this.layoutManager = layoutManager;
        this.selectionManager = selection;
        this.selectionPage = selectionPage;
        this.viewport = viewport;
        this.prefs = prefs;
        this.params = params;
        this.servletMapper = servletMapper;
        this.mainDisplay = mainDisplay;
        this.progressDisplay = progressDisplay;
    }

    public void setParameter(String name, String value) {
        params.set(name, value);
    }

    public void setRemoteModuleBaseUrl(String url) {
        // A static call, so the base URL is not tied to this instance.
        ThemscapeDispatchAsync.setRemoteModuleBaseUrl(url);
    }

    /**
     * The id must name an existing element in the host page, since RootPanel.get looks the element
     * up by id.
     */
    public void attach(final String parentId) {
        RootPanel.get(parentId).add(mainDisplay.asWidget());
        // Sizes the widget to its new parent before the place is revealed.
        onResize();
        placeManager.revealCurrentPlace();
        // The reveal moves the widget to the RootLayoutPanel in a deferred command; this one runs
        // after it and moves the widget back.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            public void execute() {
                // Detaches the whole RootLayoutPanel from the document, then re-adds the main
                // widget to the host element. The resize is repeated because the parent has
                // changed again.
                RootLayoutPanel.get().removeFromParent();
                RootPanel.get(parentId).add(mainDisplay.asWidget());
                onResize();
            }
        });
    }

    /**
     * Full-window mode: RootLayoutPanel tracks the browser window size itself, so no onResize call
     * is made here.
     */
    public void attach() {
        RootLayoutPanel.get().add(mainDisplay.asWidget());
        // Creates and reveals MainPresenter, which fills the viewport slot and wires the toolbar.
        placeManager.revealCurrentPlace();
    }

    /**
     * The widget must already be attached, because its size comes from the parent element's client
     * area. For example, a parent of 800 by 600 client pixels gives setSize("800px", "600px"),
     * after which the resize is passed down. The assert only runs with assertions enabled;
     * otherwise a widget that is not RequiresResize fails at the cast.
     */
    public void onResize() {
        Widget widget = mainDisplay.asWidget();
        Element parent = widget.getElement().getParentElement();
        int w = parent.getClientWidth();
        int h = parent.getClientHeight();
        widget.setSize(w + "px", h + "px");
        assert (widget instanceof RequiresResize);
        ((RequiresResize) widget).onResize();
    }

    public void setBaseSkin(String cssUrl) {

        // Only the first head element of the document is used.
        Element head = Document.get().getElementsByTagName("head").getItem(0);
        NodeList<Element> links = head.getElementsByTagName("link");
        // Removes only the first link whose id is BASE_SKIN, so each call replaces the previous
        // skin instead of stacking skins.
        for (int i = 0; i < links.getLength(); i++) {
            LinkElement link = LinkElement.as(links.getItem(i));
            if ("BASE_SKIN".equals(link.getId())) {
                link.removeFromParent();
                break;
            }
        }
        LinkElement link = Document.get().createLinkElement();
        link.setId("BASE_SKIN");
        link.setRel("stylesheet");

        // Paths starting with "gwt/" are mapped through servletMapper, while any other URL, such
        // as "/styles/skin.css", is used exactly as given.
        if (cssUrl.startsWith("gwt/")) {
            link.setHref(servletMapper.mapPath(cssUrl).toString());
        } else {
            link.setHref(cssUrl);
        }
        // Inserting the link first puts the base skin before every other stylesheet in the head,
        // so later sheets override its rules of equal specificity.
        head.insertFirst(link);
    }

    /**
     * The save handler is registered only after a successful load, so changes before that are
     * never saved, and after a failed load none are. Each successful load replaces the previous
     * save handler.
     */
    private void startLoadingPreferences() {
        prefs.load(new AsyncCallback<Void>() {

            // A load failure is only logged: no ServerErrorEvent is fired and no save handler is
            // registered.
            public void onFailure(Throwable caught) {
                logger.severe("Failed to load preferences");
            }

            public void onSuccess(Void result) {
                if (prefsSaveRegistration != null) {
                    prefsSaveRegistration.removeHandler();
                }
                prefsSaveRegistration = eventBus.addHandler(PreferencesChangedEvent.TYPE, new PreferencesChangedEvent.Handler() {

                    public void onPreferencesChanged(PreferencesChangedEvent event) {
                        // Every change event triggers a separate save of the preferences.
                        prefs.save(new AsyncCallback<Void>() {

                            public void onFailure(Throwable caught) {
                                logger.severe("Failed to save preferences");
                                eventBus.fireEvent(new ServerErrorEvent(caught));
                            }

                            public void onSuccess(Void result) {
                                logger.info("Preferences saved");
                            }
                        });
                    }
                });
            }
        });
    }

    public void openMap(String mapId, final CompletionCallback callback) {
        // Preferences are loaded asynchronously while the map is being opened.
        startLoadingPreferences();

        OpenMap command = new OpenMap(mapId, true);
        dispatcher.execute(command, new DisplayCallback<OpenMapResult>(progressDisplay) {

            public void onFailure(Throwable caught) {
                // The callback is optional, and the ServerErrorEvent is fired whether or not it is
                // given.
                if (callback != null) {
                    callback.onFailure(caught.getMessage());
                }
                eventBus.fireEvent(new ServerErrorEvent(caught));
            }

            public void onSuccess(OpenMapResult result) {
                // Bus listeners receive the opened map before the caller's callback runs.
                eventBus.fireEvent(new MapOpenedEvent(result));
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void goBack() {
        // Both navigation methods move through the browser history, not through an internal list.
        History.back();
    }

    public void goForward() {
        History.forward();
    }

    /**
     * Each getter returns the instance injected at construction, so repeated calls share the same
     * state.
     */
    public UndoManager getUndoManager() {
        return undoManager;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public ContentItemSelection getSelection() {
        return selectionManager;
    }

    public SelectionPage getSelectionPage() {
        return selectionPage;
    }

    public void setStatusMessage(String message) {
        mainDisplay.getStatusMessage().setText(message);
    }
}
