/*
 * The popup view behind ConfirmBoxPresenter. setContent stores the caption, the question and the
 * callback. Either button then hides the popup and reports the choice through that callback. Only
 * the callback from the latest setContent is kept, so each init replaces the one before.
 */
package com.selririx.themescape.client.mvp.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;

/**
 * The confirm popup: a caption, a question, OK and Cancel.
 */
public class ConfirmBox extends PopupViewImpl implements ConfirmBoxPresenter.MyView {

    interface MyUiBinder extends UiBinder<Widget, ConfirmBox> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    DialogBox dialog;
    @UiField
    HTML content;
    @UiField
    Button okButton;
    @UiField
    Button cancelButton;

    /**
     * This is set by setContent, which must run before the popup is shown, since answer calls it
     * unconditionally.
     */
    private ConfirmCallback callback;

    @Inject
    public ConfirmBox(EventBus eventBus) {
        super(eventBus);
        initWidget(uiBinder.createAndBindUi(this));
    }

    @Override
    public void setContent(String caption, String message, ConfirmCallback callback) {
        dialog.setText(caption);
        content.setText(message);
        this.callback = callback;
    }

    @UiHandler("okButton")
    void onOk(ClickEvent e) {
        answer(true);
    }

    @UiHandler("cancelButton")
    void onCancel(ClickEvent e) {
        answer(false);
    }

    /**
     * The popup is hidden before the callback runs, so it is already closed when the caller
     * reacts. The boolean is autoboxed to Boolean: true for OK, false for Cancel.
     */
    private void answer(boolean result) {
        hide();
        callback.onSuccess(result);
    }
}
