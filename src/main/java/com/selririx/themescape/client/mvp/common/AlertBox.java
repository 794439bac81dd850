/*
 * The popup view behind AlertBoxPresenter. UiBinder builds the dialog from its template and binds
 * the four fields. setContent fills them, and the close button hides the popup. Nothing is
 * reported back to the presenter.
 */
package com.selririx.themescape.client.mvp.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;

/**
 * The alert popup, laid out like widget.MessageBox: icon, message and a close button under a
 * caption.
 */
public class AlertBox extends PopupViewImpl implements AlertBoxPresenter.MyView {

    interface MyUiBinder extends UiBinder<Widget, AlertBox> {
    }

    /**
     * GWT.create generates the binder once, and every instance shares it.
     */
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * Each UiField name must match a ui:field in the template. The fields stay null until
     * createAndBindUi runs in the constructor.
     */
    @UiField
    DialogBox dialog;
    @UiField
    Image icon;
    @UiField
    HTML content;
    @UiField
    Button closeButton;

    @Inject
    public AlertBox(EventBus eventBus) {
        super(eventBus);
        // This must run before setContent, because it fills the fields that setContent writes to.
        initWidget(uiBinder.createAndBindUi(this));
    }

    @Override
    public void setContent(ImageResource icon, String caption, String message) {
        this.icon.setResource(icon);
        dialog.setText(caption);
        // setText rather than setHTML, so any markup in the message is shown literally.
        content.setText(message);
    }

    @UiHandler("closeButton")
    void onClose(ClickEvent e) {
        hide();
    }
}
