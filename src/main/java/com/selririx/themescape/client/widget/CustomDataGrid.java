package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.CustomScrollPanel;
import com.google.gwt.user.client.ui.HeaderPanel;
import com.google.gwt.user.client.ui.NativeHorizontalScrollbar;
import com.google.gwt.user.client.ui.NativeVerticalScrollbar;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.view.client.ProvidesKey;

/**
 * DataGrid that swaps in scrollbars styled by the application's scrollbar resources and exposes
 * the grid's scroll panel.
 */
public class CustomDataGrid<T> extends DataGrid<T> implements HasColumnSortHandlers {
    /**
     * Each field gets its own GWT.create instance of the same resource bundle, one typed for each
     * scrollbar orientation.
     */
    private final NativeVerticalScrollbar.Resources sbvresources = GWT.create(com.selririx.themescape.client.resources.Resources.ScrollbarResources.class);
    private final NativeHorizontalScrollbar.Resources sbhresources = GWT.create(com.selririx.themescape.client.resources.Resources.ScrollbarResources.class);

    public CustomDataGrid() {

    }

    public CustomDataGrid(final int pageSize, final Resources resources) {
        super(pageSize, resources);
        NativeVerticalScrollbar vsb = new NativeVerticalScrollbar(sbvresources);
        NativeHorizontalScrollbar hsb = new NativeHorizontalScrollbar(sbhresources);
        // Relies on the grid's content widget being a CustomScrollPanel; any other panel throws
        // ClassCastException.
        CustomScrollPanel spanel = (CustomScrollPanel) (Object) getScrollPanel();
        // Passing the native scrollbar width and height reserves the same space the browser
        // scrollbars would take.
        spanel.setVerticalScrollbar(vsb, AbstractNativeScrollbar.getNativeScrollbarWidth());
        spanel.setHorizontalScrollbar(hsb, AbstractNativeScrollbar.getNativeScrollbarHeight());

    }

    /**
     * Constructs a DataGrid with the specified key provider.
     *
     * @param keyProvider an instance of ProvidesKey<T>, or null if the record
     *                    object should act as its own key
     */
    public CustomDataGrid(ProvidesKey<T> keyProvider) {
        super(keyProvider);
    }

    /**
     * Constructs a DataGrid with the specified page size.
     *
     * @param pageSize the page size
     */
    public CustomDataGrid(int pageSize) {
        super(pageSize);
    }

    /**
     * Constructs a DataGrid with the specified page size and
     * specified key provider.
     *
     * @param pageSize    the page size
     * @param keyProvider an instance of ProvidesKey<T>, or null if the record
     *                    object should act as its own key
     */
    public CustomDataGrid(int pageSize, ProvidesKey<T> keyProvider) {
        super(pageSize, keyProvider);
    }

    /**
     * Constructs a DataGrid with the specified page size, resources, and
     * specified key provider.
     *
     * @param pageSize    the page size
     * @param resources   the resources used by the data grid
     * @param keyProvider an instance of ProvidesKey<T>, or null if the record
     *                    object should act as its own key
     */
    public CustomDataGrid(int pageSize, Resources resources, ProvidesKey<T> keyProvider) {
        super(pageSize, resources, keyProvider);
    }

    /**
     * Assumes the grid's wrapped widget is a HeaderPanel whose content widget is the scroll panel.
     */
    public ScrollPanel getScrollPanel() {
        HeaderPanel headerPanel = (HeaderPanel) (Object) getWidget();
        return (ScrollPanel) headerPanel.getContentWidget();
    }

    @Override
    public void onAttach() {
        super.onAttach();

        HeaderPanel headerPanel = (HeaderPanel) (Object) getWidget();
        // Matched by user-agent substring, so any browser whose agent string contains "Chrome"
        // also gets the adjustment. The check runs on every attach, and reapplying the z-index is
        // harmless.
        if (Window.Navigator.getUserAgent().contains("Chrome")) {
            fixZIndexStyle(headerPanel.getElement());
        }
    }

    private void fixZIndexStyle(Element parentElement) {
        int fixCount = 0;
        NodeList<Element> divs = parentElement.getElementsByTagName("div");
        for (int i = 0; i < divs.getLength(); i++) {
            Element div = divs.getItem(i);
            com.google.gwt.dom.client.Style style = div.getStyle();
            // Only hidden, scroll-overflow divs sized at 100% by 100% qualify. Pushing them to
            // z-index -1000 puts them behind the visible grid content.
            if ("hidden".equals(style.getVisibility()) &&
                    "scroll".equals(style.getOverflow()) &&
                    "100%".equals(style.getWidth()) &&
                    "100%".equals(style.getHeight())) {
                style.setZIndex(-1000);
                fixCount++;
            }
        }
    }
}
