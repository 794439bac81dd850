package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.DataGrid;

/**
 * A ClientBundle of resources used by this widget.
 */
public interface TopicGridResources extends DataGrid.Resources {

    /**
     * Styles used by topics grid tables to support re-sizing columns
     *
     */
    public interface Style extends DataGrid.Style {
        /**
         * Listed after DEFAULT_CSS, so its rules come later and win at equal specificity.
         */
        String TOPIC_CSS = "com/selririx/themescape/client/mvp/topics/TopicGrid.css";
    }

    /**
     * The styles applied to the table.
     */
    @ClientBundle.Source({DataGrid.Style.DEFAULT_CSS, Style.TOPIC_CSS})
    Style dataGridStyle();
}
