/*
 * Builds the topics panel from its UiBinder template and hands the presenter its copy and
 * unselect-all buttons. Each button is given out both as an enable toggle and as a click source.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

public class TopicsView<T> extends AbstractTopicsView<T> implements TopicsDisplay<T>, RequiresResize {
  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  interface MyUiBinder extends UiBinder<Widget, TopicsView> {
  };

  @UiField
  Button copyButton;

  @UiField
  Button unselectAll;

  @Inject
  public TopicsView(UIMessages messages, Resources res, @Named("topics") LayoutModel<DockLayoutPanel> layout,
      @Named("itc") int initialTopicCount,
      @Named("topics") DataGrid.Resources gridResources) {
    // The same initialTopicCount is passed for two superclass parameters.
    super(messages, res, initialTopicCount, initialTopicCount, gridResources);
    initWidget(uiBinder.createAndBindUi(this));
    // An onselectstart handler returning false stops text selection from starting inside the panel
    // in browsers that fire that event.
    root.getElement().setAttribute("onselectstart", "return false;");
    // The injected layout model attaches the panel's root.
    layout.attach(root);
  }

  @Override
  public HasEnabled getCopyEnable() {
    return copyButton;
  }

  @Override
  public HasClickHandlers getCopyButton() {
    return copyButton;
  }

  @Override
  public HasEnabled getUnselectAllEnable() {
    return unselectAll;
  }

  @Override
  public HasClickHandlers getUnselectAll() {
    return unselectAll;
  }

}
