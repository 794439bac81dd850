/*
 * Shows the topic summary grid with a label for its empty state, an image as its loading indicator
 * and horizontal scrolling turned off, and keeps the source document count in a hidden field that
 * the presenter writes and the percentage column reads. The injected layout model is attached to
 * the bound root widget.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasIntHiddenAdapter;

public class SummaryView<T> extends AbstractTopicsView<T> implements SummaryDisplay<T>, RequiresResize {

    interface MyUiBinder extends UiBinder<Widget, SummaryView> { }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    private final Label emptyTableText = new Label();
    private final Hidden sourceCountHidden = new Hidden();

    @Inject
    public SummaryView(UIMessages messages, Resources res, @Named("summary") LayoutModel<DockLayoutPanel> layout,
                       @Named("sttc") int targetTopicCount, @Named("summary") DataGrid.Resources gridResources) {
        super(messages, res, targetTopicCount, targetTopicCount, gridResources);
        initWidget(uiBinder.createAndBindUi(this));
        grid.setEmptyTableWidget(emptyTableText);
        grid.setLoadingIndicator(new Image(res.dataGridLoading()));
        // Hiding horizontal overflow on the grid's scroll panel stops a horizontal scrollbar from
        // appearing; content wider than the panel is clipped instead.
        grid.getScrollPanel().getElement().getStyle().setOverflowX(Style.Overflow.HIDDEN);
        layout.attach(root);
    }

    //Empty table text field
    @Override
    public HasText getEmptyTableText() {
        return emptyTableText;
    }

    //Source document count
    @Override
    public HasValue<Integer> getSourceCount() {
        // No adapter is cached: each call wraps the same Hidden field anew, so every caller shares
        // whatever the adapter stores in that field.
        return new HasIntHiddenAdapter(sourceCountHidden);
    }

}
