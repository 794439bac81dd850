/*
 * Builds the snapshot popup from a UiBinder template: a format list, save and cancel buttons, a
 * close icon, a download anchor and a busy panel. Cancel and the close icon both hide the busy
 * panel, re-enable save and hide the popup; everything else is driven through the SnapshotDisplay
 * getters.
 */
package com.selririx.themescape.client.mvp.snapshot;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.dispatch.ServletMapper;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasHref;
import com.selririx.themescape.client.widget.HasHrefAnchor;
import com.selririx.themescape.client.widget.HasValueAdapter;

import java.io.IOException;
import java.util.EnumSet;

@Singleton
public class SnapshotView extends PopupViewImpl implements SnapshotDisplay {
  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  interface MyUiBinder extends UiBinder<Widget, SnapshotView> {}

  @UiField
  PopupPanel popup;
  /**
   * Created at declaration because provided fields must exist before createAndBindUi; a null value
   * renders as no text.
   */
  @UiField(provided=true)
  ValueListBox<SnapshotFormat> snapshotFormat=new ValueListBox<>(new Renderer<SnapshotFormat>() {
    @Override
    public String render(SnapshotFormat object) {
      if (object==null) return null;
      return object.name();
    }

    @Override
    public void render(SnapshotFormat object, Appendable appendable) throws IOException {
      if (object!=null)
        appendable.append(render(object));
    }
  });
  @UiField
  Anchor download;
  @UiField
  Panel busyPanel;
  @UiField
  Image closeIcon;

  @UiField
  Button saveButton;

  @UiField
  Button cancelButton;

  @Inject
  public SnapshotView(EventBus eventBus, ServletMapper servletMapper, UIMessages messages, Resources images) {
    super(eventBus);
    initWidget(uiBinder.createAndBindUi(this));
    cancelButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        busyPanel.setVisible(false);
        saveButton.setEnabled(true);
        hide();
      }
    });
    closeIcon.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Delegating to the cancel button keeps a single reset-and-hide path.
        cancelButton.click();
      }
    });

    // JPEG is the starting choice, and every SnapshotFormat constant is offered.
    snapshotFormat.setValue(SnapshotFormat.JPEG,true);
    snapshotFormat.setAcceptableValues(EnumSet.allOf(SnapshotFormat.class));
  }

  public void startProcessing() {
  }

  public void stopProcessing() {
  }

  @Override
  public HasValue<SnapshotFormat> formatValue() {
    return snapshotFormat;
  }

  @Override
  public HasClickHandlers saveClick() {
    return saveButton;
  }

  @Override
  public HasHref downloadLink() {
    // Each call wraps the same anchor in a new HasHrefAnchor.
    return new HasHrefAnchor(download);
  }

  @Override
  public HasValue<Boolean> getBusyState() {
    // Busy means the busy panel is visible; setting true shows it and disables saving, false hides
    // it and enables saving.
    return new HasValueAdapter<Boolean>() {
      @Override
      public Boolean getValue() {
        return busyPanel.isVisible();
      }

      @Override
      public void setValue(Boolean value) {
        busyPanel.setVisible(value);
        saveButton.setEnabled(!value);
      }
    };
  }
}
