/*
 * Popup view that builds its panels from a UiBinder template and shows whatever the presenter
 * places in CONTENT_SLOT inside the content panel. The message and image resources reach the
 * template through provided fields, so they are assigned before the template is bound.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * A MVP view for the popup of the time slice table.
 */
@Singleton
public class TimeSlicePopupView extends PopupViewImpl implements
        TimeSlicePopupPresenter.MyView {
  interface MyUiBinder extends UiBinder<Widget, TimeSlicePopupView> {}

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  @UiField PopupPanel popup;

  @UiField Panel content;

  /**
   * Provided fields are read by createAndBindUi, so the constructor has to set them before that
   * call.
   */
  @UiField(provided = true) Resources res;

  @UiField(provided = true) UIMessages msg;
  
  private final MainDisplay mainDisplay;
  
  @Inject
  public TimeSlicePopupView(final UIMessages msg, final Resources res, 
      final MainDisplay mainDisplay, final DispatchAsync dispatcher, 
      final EventBus eventBus) {
    super(eventBus);
    this.msg = msg;
    this.res = res;
    this.mainDisplay = mainDisplay;

    // Binding fills popup and content, which are null until this line, so the close handler below
    // has to be added after it.
    initWidget(uiBinder.createAndBindUi(this));
    
    popup.addCloseHandler(new CloseHandler<PopupPanel>() {
      
      @Override
      public void onClose(final CloseEvent<PopupPanel> event) {
      }
    });
  }

  @Override
  public void show() {
    super.show();
  }

  @Override
  public void setInSlot(final Object slot, final IsWidget content) {
    // Any other slot is ignored; clearing first means the panel only ever holds the latest content
    // widget.
    if (slot == TimeSlicePopupPresenter.CONTENT_SLOT) {
      this.content.clear();
      this.content.add(content);
    }
  }
}
