package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.DataGrid;

/**
 * A ClientBundle of resources used by this widget.
 */
public interface TopicSummaryGridResources extends TopicGridResources {

    /**
     * Styles used by topics grid tables to support re-sizing columns
     *
     */
    public interface Style extends TopicGridResources.Style {
        /**
         * dataGridStyle is redeclared with all three sheets. This replaces the parent's source
         * list, so TOPIC_CSS must stay listed here.
         */
        String SUMMARY_CSS = "com/selririx/themescape/client/mvp/topics/TopicSummaryGrid.css";
    }

    /**
     * The styles applied to the table.
     */
    @ClientBundle.Source({DataGrid.Style.DEFAULT_CSS, Style.TOPIC_CSS, Style.SUMMARY_CSS})
    Style dataGridStyle();
}
