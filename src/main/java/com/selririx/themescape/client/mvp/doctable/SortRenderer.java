/*
 * Turns a QueryOptions.SortOrder into its localized label text from UIMessages, for widgets that
 * display sort choices. A null value renders as an empty string. A constant with no case fails the
 * assertion when assertions are enabled and otherwise renders as null.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.QueryOptions;

import java.io.IOException;

public class SortRenderer implements Renderer<QueryOptions.SortOrder>
{

    private final UIMessages messages;

    @Inject
    public SortRenderer(UIMessages messages)
    {
        this.messages = messages;
    }

    @Override
    public String render(QueryOptions.SortOrder object)
    {
        // A null value gives "" so callers get no label rather than null.
        if (object == null)
        {
            return "";
        }
        switch (object)
        {
        case TITLE_ORDER:
            return messages.docTableSortById();
        case TITLE_ORDER_DESCENDING:
            return messages.docTableSortByIdDescending();
        case SAMPLING_ORDER:
            return messages.docTableSortByRandomOrder();
        case DATE_ORDER_DESCENDING:
            return messages.docTableSortByDateDescending();
        case DATE_ORDER_ASCENDING:
            return messages.docTableSortByDateAscending();
        case RANK_ORDER:
            return messages.docTableSortByRank();
        // Only reached for a constant not listed above; with assertions disabled it returns null,
        // which Appendable.append writes as "null".
        default:
            assert false;
            return null;
        }
    }

    @Override
    public void render(QueryOptions.SortOrder object, Appendable appendable) throws IOException
    {
        // Delegates to the single-argument render, so both paths give the same text.
        appendable.append(render(object));
    }

}
