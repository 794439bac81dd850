package com.selririx.themescape.client.mvp.common;

import com.google.gwt.resources.client.ImageResource;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupView;
import com.gwtplatform.mvp.client.PresenterWidget;

/**
 * Modal notice: an icon, a caption, a message and OK. Callers init it, then add it to their popup
 * slot.
 */
public class AlertBoxPresenter extends PresenterWidget<AlertBoxPresenter.MyView> {

    public interface MyView extends PopupView {
        void setContent(ImageResource icon, String caption, String message);
    }

    @Inject
    public AlertBoxPresenter(EventBus eventBus, MyView view) {
        super(eventBus, view);
    }

    public void init(ImageResource icon, String caption, String message) {
        getView().setContent(icon, caption, message);
    }
}
