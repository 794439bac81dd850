/*
 * Dialog that shows an HTML message under a caption, with an optional icon and a close button. It
 * is built from a UiBinder template and centered whenever shown, and the close button, Enter or
 * Escape hides it.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

public class MessageBox extends DialogBox {

    interface MyUiBinder extends UiBinder<Widget, MessageBox> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    HTML content;
    @UiField
    Button closeButton;
    @UiField(provided = true)
    final Image icon;


    public MessageBox(String caption, String text) {
        this(caption, text, null);
    }

    /**
     * icon is provided to the template, so it must be assigned before createAndBindUi; a null icon
     * becomes a hidden empty Image so the template still receives a widget.
     */
    public MessageBox(String caption, String text, Image icon) {

        setText(caption);
        if (icon == null) {
            this.icon = new Image();
            this.icon.setVisible(false);
        } else this.icon = icon;


        setWidget(uiBinder.createAndBindUi(this));

        // Runs after binding, because content is only set by createAndBindUi; the text is inserted
        // as HTML, not escaped.
        content.setHTML(text);
    }

    @Override
    public void show() {

        super.show();
        // Centers after super.show so that the dialog's size is known.
        center();

    }

    @UiHandler("closeButton")
    void onClick(ClickEvent e) {
        hide();
    }

    public boolean onKeyDownPreview(char key, int modifiers) {

        switch (key) {
            case KeyCodes.KEY_ENTER:
                hide();
                break;
            case KeyCodes.KEY_ESCAPE:
                hide();
                break;
        }
        // Use the popup's key preview hooks to close the dialog when either
        // enter or escape is pressed.

        return true;
    }

}
