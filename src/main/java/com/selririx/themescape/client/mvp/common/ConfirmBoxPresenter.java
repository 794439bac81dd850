/*
 * The presenter for the OK/Cancel popup holds no state. init only forwards the caption, message
 * and callback to the view, which calls the callback itself when a button is clicked.
 */
package com.selririx.themescape.client.mvp.common;

import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupView;
import com.gwtplatform.mvp.client.PresenterWidget;

/**
 * Modal OK/Cancel question. The callback gets true on OK and false on Cancel.
 */
public class ConfirmBoxPresenter extends PresenterWidget<ConfirmBoxPresenter.MyView> {

    public interface MyView extends PopupView {
        void setContent(String caption, String message, ConfirmCallback callback);
    }

    @Inject
    public ConfirmBoxPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    /**
     * Call this before adding the presenter to a popup slot, since the view needs the callback
     * before any button is pressed.
     */
    public void init(String caption, String message, ConfirmCallback callback) {
        getView().setContent(caption, message, callback);
    }
}
