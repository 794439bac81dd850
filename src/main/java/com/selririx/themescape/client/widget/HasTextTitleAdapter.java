/*
 * Presents a widget's title attribute, which browsers show as its tooltip, as the widget's HasText
 * text, so a tooltip can be bound like any other text.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;

public class HasTextTitleAdapter implements HasText {

    private final Widget widget;

    public HasTextTitleAdapter(Widget widget) {
        super();
        this.widget = widget;
    }

    @Override
    public String getText() {
        return widget.getTitle();
    }

    @Override
    public void setText(String text) {
        widget.setTitle(text);
    }

}
