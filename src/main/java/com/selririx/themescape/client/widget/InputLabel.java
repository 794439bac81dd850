/*
 * Plain label element widget that can be tied to another widget as its label, giving that widget a
 * generated id when it has none.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LabelElement;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Widget;

public class InputLabel extends Widget implements HasText {

    public InputLabel() {
        LabelElement label = Document.get().createLabelElement();
        setElement(label);
    }

    public void setFor(Widget widget) {
        String id = widget.getElement().getId();
        // Elements without an id report an empty string
        if (id == null || id.isEmpty()) {
            id = DOM.createUniqueId();
            widget.getElement().setId(id);
        }

        LabelElement label = LabelElement.as(getElement());
        // Setting the for attribute makes clicking the label focus or toggle the target widget.
        label.setHtmlFor(id);
    }

    @Override
    public String getText() {
        return getElement().getInnerText();
    }

    @Override
    public void setText(String text) {
        // innerText inserts the string as text, not markup.
        this.getElement().setInnerText(text);
    }
}
