/*
 * Builds a popup from its UiBinder template around one text area, which CopyDisplay hands out as
 * text, focus target and selection. CopyPresenter uses these on reveal: it selects all of the
 * text, then keeps refocusing the area every 50 ms. The close icon and the close button both just
 * hide the popup.
 */
package com.selririx.themescape.client.mvp.copy;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasTextSelection;
import com.selririx.themescape.client.widget.HasTextSelectionTextBoxAdapter;

/**
 * The Class CopyView.
 */
public class CopyView extends PopupViewImpl implements CopyDisplay {

    // region Classes
    /**
     * The Interface MyUiBinder.
     */
    interface MyUiBinder extends UiBinder<Widget, CopyView> {
    }
    // endregion

    // region Fields
    private static MyUiBinder uiBinder = (MyUiBinder) GWT
            .create(MyUiBinder.class);

    /**
     * Marked provided, so the template does not create it; the constructor must assign it before
     * createAndBindUi runs, or the template would read null.
     */
    @UiField(provided = true)
    UIMessages msg;
    @UiField(provided = true)
    Resources res;
    @UiField
    TextArea content;
    @UiField
    Button closeButton;
    @UiField
    Image closeIcon;
    // endregion

    // region Constructors

    /**
     * Instantiates a new copy view.
     *
     * @param eventBus
     *            the event bus
     * @param msg
     *            the msg
     * @param res
     *            the res
     */
    @Inject
    public CopyView(EventBus eventBus, UIMessages msg, Resources res) {
        super(eventBus);
        this.msg = msg;
        this.res = res;
        // Binding fills content, closeButton and closeIcon from the template, so the click
        // handlers below must be added after this call.
        initWidget(uiBinder.createAndBindUi(this));

        this.closeIcon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                CopyView.this.hide();
            }
        });
        this.closeButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                CopyView.this.hide();
            }
        });
    }
    // endregion

    // region Methods
    public void startProcessing() {

    }

    public void stopProcessing() {

    }

    public HasClickHandlers getCloseButton() {
        return this.closeButton;
    }

    @Override
    public HasText getContent() {
        return this.content;
    }

    @Override
    public Focusable getContentFocus() {
        // The same text area backs getContent, getContentFocus and getContentSelection, so focus
        // and select-all act on the shown text.
        return this.content;
    }

    @Override
    public HasTextSelection getContentSelection() {
        // Each call wraps the text area in a new adapter; the cast holds because TextArea extends
        // ValueBoxBase<String>.
        return new HasTextSelectionTextBoxAdapter((ValueBoxBase<String>) this.content);
    }
    // endregion
}
