/*
 * Builds the main screen from a UiBinder template: a split layout whose docks hold a stack of
 * sections and a document table, plus toolbar, menu bar, status label and loading grid, all handed
 * to the presenter through the MainDisplay getters. Presenters fill named slots, which setInSlot
 * resolves through widgetMap. Selecting a stack section, expanding a dock or dragging one wider
 * than 100 turns the visible panel into a name and fires a SelectionEvent on the view's widget.
 * revealedSet remembers announced names, so a name is announced by resizing at most once.
 */
package com.selririx.themescape.client.mvp.main;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.logging.client.HasWidgetsLogHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.DockLayoutPanel.Direction;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.CustomSplitLayoutPanel;
import com.selririx.themescape.client.widget.ResizeFiringLayoutPanel;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

@Singleton
public class MainView extends ViewImpl implements MainDisplay {

    private static final Logger logger = Logger.getLogger(MainView.class.getName());
    /**
     * Dock directions the user has toggled with the quick expand and collapse buttons; each of the
     * four click handlers adds its direction here.
     */
    private HashSet<DockLayoutPanel.Direction> manualDocks = new HashSet<Direction>();

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    interface MyUiBinder extends UiBinder<Widget, MainView> {}

    private final HasValue<MapEntryDTO> mapEntry;

    @UiField(provided = true)
    Resources res;

    @UiField(provided = true)
    UIMessages msg;

    @UiField DockLayoutPanel root;
    @UiField DockLayoutPanel westPanel;
    @UiField DockLayoutPanel centerPanel;

    @UiField Panel viewport;

    @UiField Panel topics;
    @UiField Panel groups;
    @UiField Panel timeslices;
    @UiField Panel query;
    @UiField Panel doctable;
    @UiField Panel emptyPanel;
    @UiField SplitLayoutPanel splitLayoutPanel;

    @UiField StackLayoutPanel stackPanel;
    @UiField Widget collapseWest;
    @UiField Widget collapseNorth;
    @UiField Widget expandNorth;
    @UiField Widget expandWest;

    @UiField Image topicsSelectedLed;
    @UiField Image topicsUnselectedLed;

    @UiField Image groupsSelectedLed;
    @UiField Image groupsUnselectedLed;

    @UiField Image timeslicesSelectedLed;
    @UiField Image timeslicesUnselectedLed;
    
    @UiField Image topicSearchSelectedLed;
    @UiField Image topicSearchUnSelectedLed;

    @UiField Panel toolbar;
    @UiField PushButton optionsTool;
    @UiField PushButton publishTool;
    @UiField PushButton snapshotTool;
    @UiField PushButton printTool;
    @UiField PushButton searchTool;
    @UiField Anchor helpTool;
    @UiField Anchor helpToolImg;

    @UiField Panel menuBar;
    @UiField Button timeSlicesMenu;
    @UiField Button groupsMenu;
    @UiField Button publishMenu;

    @UiField Label status;

    @UiField Grid loadingAnimation;
    @UiField Label loadingText;
    
    private final DateTimeFormat logTimeFormat = DateTimeFormat.getFormat("HH:mm:ss.SSS");

    /**
     * Slot names mapped to the panels that receive presenter content; emptyPanel is deliberately
     * absent, so looking up the name of an empty section yields null.
     */
    private final Map<String, Panel> widgetMap = new HashMap<String, Panel>();
    /**
     * Names already announced to the presenter; the resize handlers check it so that dragging a
     * dock open announces each name at most once.
     */
    private final Set<String> revealedSet = new HashSet<String>();

    /**
     * Depth of nested startProcessing calls; the loading grid is visible while this is above zero.
     */
    private int processingLevel;
    /**
     * Stack section that showed before the west dock collapsed to emptyPanel, so that expanding
     * again can announce it.
     */
    private Widget lastVisibleWidget;

    @Inject
    public MainView(UIMessages msg, Resources res, @Named("root") LayoutModel<DockLayoutPanel> rootLayout,
            @Named("split") LayoutModel<DockLayoutPanel> splitLayout,
            @Named("west") LayoutModel<DockLayoutPanel> westLayout,
            @Named("center") LayoutModel<DockLayoutPanel> centerLayout,
            Parameters params, HasValue<MapEntryDTO> mapEntry,
            @Named("debug") boolean debug) {

        // Provided fields must be assigned before createAndBindUi, because UiBinder uses these
        // instances instead of creating its own.
        this.msg = msg;
        this.res = res;
        this.mapEntry = mapEntry;
        
        // Creates the widget tree and fills every @UiField; all steps below rely on these fields.
        initWidget(uiBinder.createAndBindUi(this));

        loadingText.setText(msg.working());

        rootLayout.attach(root);
        splitLayout.attach(splitLayoutPanel);
        new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
            }
        };

        westPanel.onResize();

        westLayout.attach(westPanel);
        centerLayout.attach(centerPanel);

        // Set before the stack shows emptyPanel, so the first expansion of the west dock announces
        // topics rather than nothing.
        lastVisibleWidget = topics;
        stackPanel.showWidget(emptyPanel);

        // Walks the split panel's widget tree once; containers added to it later get no resize
        // listener.
        listenResizableContainers(splitLayoutPanel);

        // Indices 1 and 3 are taken to be the splitters that SplitLayoutPanel places after its
        // first two docked children, so the titles land on the drag handles.
        splitLayoutPanel.getWidget(1).setTitle(msg.mainViewVerticalDragger());
        splitLayoutPanel.getWidget(3).setTitle(msg.mainViewHorizontalDragger());

        // Without a webapp_name parameter the search button keeps the title from the template.
        String webapp = params.get("webapp_name", null);
        if (webapp != null) {
            searchTool.setTitle(msg.mainSearchIn(webapp));
        }

        // These six names are the only String slots setInSlot accepts.
        widgetMap.put("viewport", viewport);
        widgetMap.put("topics", topics);
        widgetMap.put("groups", groups);
        widgetMap.put("timeslices", timeslices);
        widgetMap.put("query", query);
        widgetMap.put("doctable", doctable);

        stackPanel.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                // Passing false leaves emptyPanel unmapped, so selecting the empty section
                // announces nothing.
                String name = getCurrentToken(false);
                if (name != null) {
                    getStackLayoutPanel().getWidgetIndex(stackPanel.getVisibleWidget());
                    revealedSet.add(name);
                    SelectionEvent.fire(getPresenterSelection(), name);
                } 
            }
        });
        
        /** add a new HasWidgets to contain the logger entries */
        if (debug) {
            final VerticalPanel vp = new VerticalPanel();
            final ScrollPanel scrollPanel = new ScrollPanel();
            
            // Clearing removes every row, including the button itself, so the button is added back
            // to stay first.
            final Button clear = new Button("Clear");
            vp.add(clear);
            clear.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    vp.clear();
                    vp.add(clear);
                }
            });
            
            scrollPanel.add(vp);
            // 30.0 is the height of the Debug section's header, in the stack panel's units.
            stackPanel.add(scrollPanel, "Debug", 30.0);

            // Attached to the root logger, so records from every logger in the application appear
            // in the panel.
            Logger rootLogger = Logger.getLogger("");
            Handler handler = new HasWidgetsLogHandler(vp);
            handler.setFormatter(new MyCustomLogFormatter());
            rootLogger.addHandler(handler);
        }
    }

    /**
     * Finds the slot name of the visible stack section by matching panel instances in widgetMap.
     * With initial true, emptyPanel falls back to lastVisibleWidget: if the west dock collapsed
     * while groups showed, true gives "groups" and false gives null.
     */
    private String getCurrentToken(boolean initial) {
        Widget selected = stackPanel.getVisibleWidget();
        if (selected == emptyPanel && initial) {
            selected = lastVisibleWidget;
        }
        for (String name : widgetMap.keySet()) {
            Panel panel = widgetMap.get(name);
            if (selected == panel) {
                return name;
            }
        }
        return null;
    }

    @Override
    public HasSelectionHandlers<String> getPresenterSelection() {
        // Each call makes a new adapter, but all of them register on and fire through the same
        // view widget, so an event fired via one adapter reaches handlers added via another.
        return new HasSelectionHandlers<String>() {
            @Override
            public HandlerRegistration addSelectionHandler(
                    SelectionHandler<String> handler) {
                return asWidget().addHandler(handler, SelectionEvent.getType());
            }

            @Override
            public void fireEvent(GwtEvent<?> event) {
                asWidget().fireEvent(event);
            }
        };
    }

    public HasSelectionHandlers<Integer> getStackPanel() {
        return stackPanel;
    }

    @Override
    public void startProcessing() {
        assert processingLevel >= 0;
        // Calls nest: start, start, stop leaves the grid shown, and only the stop that brings the
        // count back to zero hides it.
        if (processingLevel++ == 0) {
            loadingAnimation.setVisible(true);
        }
    }

    @Override
    public void stopProcessing() {
        assert processingLevel > 0;
        if (--processingLevel == 0) {
            loadingAnimation.setVisible(false);
        }
    }

    @Override
    public void setInSlot(Object slot, IsWidget content) {
        // A String slot must be one of the names in widgetMap; the panel is emptied first so
        // content replaces rather than adds, and null just leaves it empty. Other slot types go to
        // ViewImpl.
        if (slot instanceof String) {
            Panel panel = widgetMap.get(slot);
            panel.clear();
            if (content != null) {
                panel.add(content);
            }
        } else {
            super.setInSlot(slot, content);
        }
    }

    /**
     * Recursively finds each ResizeFiringLayoutPanel under parent and makes its resizes update the
     * quick-resize buttons and possibly announce its content.
     */
    private void listenResizableContainers(HasWidgets parent) {
        for (Widget child : parent) {
            if (child instanceof ResizeFiringLayoutPanel) {
                final ResizeFiringLayoutPanel panel = (ResizeFiringLayoutPanel) child;
                panel.addResizeHandler(new ResizeHandler() {
                    @Override
                    public void onResize(ResizeEvent event) {
                        updateQuickResizers();

                        // The dock is the split panel's direct child that holds this panel; its
                        // split position tells whether the panel is open.
                        Widget dock = findAncestorAmongChidlrenOf(splitLayoutPanel, panel);
                        assert dock != null;

                        CustomSplitLayoutPanel splitPanel = (CustomSplitLayoutPanel) splitLayoutPanel;
                        double size = splitPanel.getSplitPosition(dock);
                        // Example: dragging the west dock from 28 to 150 passes this test and
                        // announces the current token once; dragging it to 80 does not.
                        if (size > 100.0) {
                            String token = null;
                            // Topics stands for the west stack as a whole, so its token is the
                            // section showing, or the last one shown when emptyPanel is up;
                            // doctable always maps to "doctable".
                            if (panel == topics) {
                                token = getCurrentToken(true);
                            } else if (panel == doctable) {
                                token = "doctable";
                            }
                            if (token != null && !revealedSet.contains(token)) {
                                revealedSet.add(token);
                                SelectionEvent.fire(getPresenterSelection(), token);
                            }
                        }
                    }
                });

                // Recurses into the resize-firing panel too, since it may hold further ones.
                listenResizableContainers((HasWidgets) child);

            } else if (child instanceof HasWidgets) {
                listenResizableContainers((HasWidgets) child);
            }
        }
    }


    @Override
    public void revealWidget(Widget widget) {

        // A widget inside a stack section has that section shown and its split dock expanded; any
        // other widget only has its dock expanded, and nothing happens if it lies outside both.
        Widget container = findAncestorAmongChidlrenOf(stackPanel, widget);
        if (container != null) {

            int index = stackPanel.getWidgetIndex(container);
            assert index != -1;

            Widget dockContainer = findAncestorAmongChidlrenOf(splitLayoutPanel, widget);
            Direction dir = splitLayoutPanel.getWidgetDirection(dockContainer);

            // The stack switches first because expandDockedWidget reads the visible section to
            // decide which name to announce.
            stackPanel.showWidget(index);
            expandDockedWidget(dockContainer);

        } else {

            container = findAncestorAmongChidlrenOf(splitLayoutPanel, widget);
            if (container != null) {
                Direction dir = splitLayoutPanel.getWidgetDirection(container);
                expandDockedWidget(container);
            }
        }
    }

    /**
     * Widens a dock to a default size and announces its content: for the west dock the visible
     * section (or the last one shown), for the north dock "doctable", for others nothing.
     */
    public void expandDockedWidget(final Widget dock) {
        CustomSplitLayoutPanel splitPanel = (CustomSplitLayoutPanel) splitLayoutPanel;
        Direction dir = splitPanel.getWidgetDirection(dock);
        double oldSize = splitPanel.getSplitPosition(dock);

        assert dir != null;

        String presenterName = null;
        if (dir == DockLayoutPanel.Direction.WEST) {
            Widget current = stackPanel.getVisibleWidget();
            if (current == emptyPanel) {
                current = lastVisibleWidget;
            }
            for (String name : widgetMap.keySet()) {
                if (widgetMap.get(name) == current) {
                    presenterName = name;
                }
            }
        } else if (dir == DockLayoutPanel.Direction.NORTH) {
            presenterName = "doctable";
        }

        // West and east docks open to 309; north and south open to a third of the split panel's
        // height, e.g. 300 for a panel 900 tall.
        int newSize = 309;
        switch (dir) {
        case NORTH:
        case SOUTH:
            newSize = splitPanel.getOffsetHeight()/3;
            break;
        }

        // A dock already wider than the target is left as it is and nothing is announced.
        if(newSize < oldSize)
            return;
        
        splitPanel.setSplitPosition(dock, newSize);

        // IE8 and lower jump straight to the new layout; other browsers animate the change over
        // 500 ms.
        if (BrowserUtils.isIE8orLower()) {
            splitPanel.forceLayout();
        } else {
            splitPanel.animate(500);
        }
        
        // Adding the name first keeps the resize handlers from announcing it a second time.
        if (presenterName != null) {
            revealedSet.add(presenterName);
            SelectionEvent.fire(getPresenterSelection(), presenterName);
        }
    }

    @Override
    public void hideWidget(Widget widget) {

        Widget container = findAncestorAmongChidlrenOf(stackPanel, widget);
        if (container != null) {

            int index = stackPanel.getWidgetIndex(container);
            assert index != -1;

            Widget dockContainer = findAncestorAmongChidlrenOf(splitLayoutPanel, widget);
            Direction dir = splitLayoutPanel.getWidgetDirection(dockContainer);
            
            // Selecting the section before collapsing lets collapseDockedWidget store it as
            // lastVisibleWidget, so a later expansion announces it.
            stackPanel.showWidget(index);
            collapseDockedWidget(dockContainer);

        } else {

            container = findAncestorAmongChidlrenOf(splitLayoutPanel, widget);
            if (container != null) {
                Direction dir = splitLayoutPanel.getWidgetDirection(container);
                collapseDockedWidget(container);
            }
        }
    }

    /**
     * Shrinks a dock to its collapsed size, remembers the visible stack section, and for the west
     * dock switches the stack to emptyPanel.
     */
    public void collapseDockedWidget(final Widget widget) {
        CustomSplitLayoutPanel splitPanel = (CustomSplitLayoutPanel) splitLayoutPanel;
        Direction dir = splitPanel.getWidgetDirection(widget);
        // North docks collapse to 40 and the others to 28, below the 45 and 30 thresholds at which
        // updateQuickResizers shows the expand button.
        splitPanel.setSplitPosition(widget, dir == DockLayoutPanel.Direction.NORTH ? 40.0 : 28.0);
        // Only a real section is remembered; if emptyPanel already shows, the earlier section is
        // kept.
        if (stackPanel.getVisibleWidget() != emptyPanel) {
            lastVisibleWidget = stackPanel.getVisibleWidget();
        }

        // A collapsed west dock shows emptyPanel, so no named section is visible in the narrow
        // strip.
        if (dir == DockLayoutPanel.Direction.WEST) {
            stackPanel.showWidget(emptyPanel);
        }

        if (BrowserUtils.isIE8orLower()) {
            splitPanel.forceLayout();
        } else {
            splitPanel.animate(500);
        }
    }

    /**
     * Walks up from descendant through its parents and returns the first one that is a direct
     * child of parent, or null when the chain ends. Example: topics inside a stack section inside
     * the west dock gives that section for stackPanel and the dock for splitLayoutPanel.
     */
    private Widget findAncestorAmongChidlrenOf(HasWidgets parent, Widget descendant) {
        while (descendant != null) {
            for (Widget child : parent) {
                if (child == descendant) {
                    return child;
                }
            }
            descendant = descendant.getParent();
        }
        return descendant;
    }

    /**
     * Returns the first split-panel child docked in dir, or null when there is none.
     */
    private Widget findDockWidget(Direction dir) {
        for (Widget child : splitLayoutPanel) {
            if (splitLayoutPanel.getWidgetDirection(child) == dir) {
                return child;
            }
        }
        return null;
    }

    private void updateQuickResizers() {
        updateQuickResizers(DockLayoutPanel.Direction.WEST, expandWest, collapseWest);
        updateQuickResizers(DockLayoutPanel.Direction.NORTH, expandNorth, collapseNorth);
    }

    /**
     * Shows expand when the dock is nearly closed and collapse when it is open. North uses 45 for
     * both, so at 40 only expand shows; west uses 30 and 28, so at 28 only expand shows and at 29
     * both do.
     */
    private void updateQuickResizers(DockLayoutPanel.Direction dir,
            Widget expand, Widget collapse) {

        CustomSplitLayoutPanel splitPanel = (CustomSplitLayoutPanel) splitLayoutPanel;
        Widget widget = findDockWidget(dir);

        if (widget != null) {
            double size = splitPanel.getSplitPosition(widget);
            if (dir == DockLayoutPanel.Direction.NORTH) {
                expand.setVisible(size < 45.0);
                collapse.setVisible(size > 45.0);
            } else {
                expand.setVisible(size < 30.0);
                collapse.setVisible(size > 28.0);
            }
        }
    }

    @UiHandler("expandNorth")
    void expandNorth(ClickEvent event) {
        // Each button records its direction in manualDocks before acting on the dock.
        manualDocks.add(DockLayoutPanel.Direction.NORTH);
        Widget widget = findDockWidget(DockLayoutPanel.Direction.NORTH);
        expandDockedWidget(widget);
    }

    @UiHandler("collapseNorth")
    void collapseNorth(ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "collapse-clicked");
        manualDocks.add(DockLayoutPanel.Direction.NORTH);
        Widget widget = findDockWidget(DockLayoutPanel.Direction.NORTH);
        collapseDockedWidget(widget);
    }

    @UiHandler("expandWest")
    void expandWest(ClickEvent event) {
        manualDocks.add(DockLayoutPanel.Direction.WEST);
        Widget widget = findDockWidget(DockLayoutPanel.Direction.WEST);
        expandDockedWidget(widget);
    }

    @UiHandler("collapseWest")
    void collapseWest(ClickEvent event) {
        ThemescapeAnalytics.trackEvent("di-themescape-accordion", "left-menu-collapsed");
        manualDocks.add(DockLayoutPanel.Direction.WEST);
        Widget widget = findDockWidget(DockLayoutPanel.Direction.WEST);
        collapseDockedWidget(widget);
    }

    /**
     * Each LED state is its own image, exposed separately for visibility and, for the selected
     * ones, for clicks.
     */
    @Override
    public HasVisibility getTopicsSelectedLedVisible() {
        return topicsSelectedLed;
    }

    @Override
    public HasVisibility getTopicsUnselectedLedVisible() {
        return topicsUnselectedLed;
    }

    @Override
    public HasVisibility getGroupsSelectedLedVisible() {
        return groupsSelectedLed;
    }

    @Override
    public HasVisibility getGroupsUnselectedLedVisible() {
        return groupsUnselectedLed;
    }

    @Override
    public HasVisibility getTimeSlicesSelectedLedVisible() {
        return timeslicesSelectedLed;
    }
    
    @Override
    public HasVisibility geTopicSearchSelectedLedVisible()
    {
    	return topicSearchSelectedLed;
    }
    
    @Override
    public HasVisibility geTopicUnSearchSelectedLedVisible()
    {
    	return topicSearchUnSelectedLed;
    }

    @Override
    public HasVisibility getTimeSlicesUnselectedLedVisible() {
        return timeslicesUnselectedLed;
    }

    @Override
    public HasClickHandlers getTopicsSelectedLedClick() {
        return topicsSelectedLed;
    }

    @Override
    public HasClickHandlers getTopicsSearchSelectedLedLedClick()
    {
    	return topicSearchSelectedLed;
    }
    
    @Override
    public HasClickHandlers getGroupsSelectedLedClick() {
        return groupsSelectedLed;
    }

    @Override
    public HasClickHandlers getTimeSlicesSelectedLedClick() {
        return timeslicesSelectedLed;
    }

    @Override
    public HasVisibility getTopicsPanel() {
        return topics;
    }

    /**
     * Applies pending layout changes at once, first to the split panel and then to the stack
     * panel.
     */
    @Override
    public void forceLayout() {
        splitLayoutPanel.forceLayout();
        stackPanel.forceLayout();
    }

    @Override
    public HasClickHandlers getOptionsToolClick() {
        return optionsTool;
    }

    /**
     * publishTool is handed out for clicks, visibility and enabling, so all three getters act on
     * the same button.
     */
    @Override
    public HasClickHandlers getPublishSetup() {
        return publishTool;
    }


    @Override
    public HasWidgets getToolbar() {
        return toolbar;
    }

    @Override
    public HasWidgets getTopicPanel() {
        return topics;
    }

    @Override
    public HasClickHandlers getSnapshot() {
        return snapshotTool;
    }

    @Override
    public HasVisibility getPublishSetupVisible() {
        return publishTool;
    }

    /**
     * Enabling the publish menu button is separate from enabling the publish tool button.
     */
    @Override
    public HasEnabled getPublishMenuEnabled() {
        return publishMenu;
    }

    @Override
    public HasEnabled getPublishSetupEnabled() {
        return publishTool;
    }

    @Override
    public HasVisibility getSnapshotVisible() {
        return snapshotTool;
    }

    @Override
    public HasVisibility getPrintVisible() {
        return printTool;
    }

    @Override
    public HasClickHandlers getPrint() {
        return printTool;
    }

    @Override
    public HasVisibility getSearchVisible() {
        return searchTool;
    }

    @Override
    public HasClickHandlers getSearch() {
        return searchTool;
    }

    @Override
    public HasClickHandlers getTimeSlicesMenu() {
        return timeSlicesMenu;
    }

    @Override
    public HasClickHandlers getGroupsMenu() {
        return groupsMenu;
    }

    @Override
    public HasClickHandlers getPublishMenu() {
        return publishMenu;
    }

    @Override
    public HasWidgets getMenuBar() {
        return menuBar;
    }
    
    @Override
    public HasText getStatusMessage() {
        return status;
    }
    
    /**
     * The help link and its image are separate anchors, each with its own click and visibility
     * access.
     */
    @Override
    public HasClickHandlers getHelpClick()
    {
    	return helpTool;
	}
    
    @Override
    public HasVisibility getHelpVisibility()
    {
    	return helpTool;
	}
    
    @Override
    public HasClickHandlers getHelpImgClick()
    {
    	return helpToolImg;
	}
    
    @Override
    public HasVisibility getHelpImgVisibility()
    {
    	return helpToolImg;
	}
    
    /**
     * The time-slices and groups menu buttons are handed out for both click and mouse-out
     * handling.
     */
    @Override
    public HasMouseOutHandlers getTimeSlicesOutMenu() {
        return timeSlicesMenu;
    }

    @Override
    public HasMouseOutHandlers getGroupsOutMenu() {
        return groupsMenu;
    }
    
    /**
     * Returns the same stackPanel as getStackPanel, typed as the panel itself rather than only as
     * a selection source.
     */
    @Override
    public StackLayoutPanel getStackLayoutPanel()
    {
    	return stackPanel;
    }
    
}
