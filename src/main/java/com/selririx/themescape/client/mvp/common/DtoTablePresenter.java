package com.selririx.themescape.client.mvp.common;

import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.GridColumnLayout;

/**
 * A table of DTOs backed by a list: callers edit the provider's list and refresh it.
 */
public class DtoTablePresenter<T> extends PresenterWidget<CellDisplay<T>> {

    private final ListDataProvider<T> dataProvider = new ListDataProvider<T>();

    @Inject
    public DtoTablePresenter(EventBus eventBus, CellDisplay<T> view) {
        super(eventBus, view);
        dataProvider.addDataDisplay(view.getData());
    }

    public ListDataProvider<T> getDataProvider() {
        return dataProvider;
    }

    /**
     * Sorting reorders the provider's own list.
     */
    public void setColumnLayout(GridColumnLayout<T> layout) {
        getView().setColumnLayout(layout, new ColumnSortEvent.ListHandler<T>(dataProvider.getList()));
    }
}
