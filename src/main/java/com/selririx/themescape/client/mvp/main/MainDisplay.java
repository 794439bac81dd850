/*
 * Contract between the main presenter and its view. Each member exposes part of the screen through
 * a narrow GWT interface, so the presenter can add click, mouse-out or selection handlers, switch
 * visibility or enabled state, and place widgets without using concrete widget classes. The view
 * also meets BaseDisplay.
 */
package com.selririx.themescape.client.mvp.main;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtplatform.mvp.client.View;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface MainDisplay extends View, BaseDisplay {

  /**
   * Source of selection events whose String value the presenter receives.
   */
  HasSelectionHandlers<String> getPresenterSelection();

  /**
   * Shows the given widget in the main view; hideWidget is its counterpart.
   */
  void revealWidget(Widget widget);

  void hideWidget(Widget widget);

  /**
   * Asks the view to recompute its layout.
   */
  void forceLayout();

  /**
   * Selected and unselected indicators come in pairs for topics, groups, time slices and topic
   * search, each with its own visibility handle.
   */
  HasVisibility getTopicsSelectedLedVisible();

  HasVisibility getTopicsUnselectedLedVisible();

  HasVisibility getGroupsSelectedLedVisible();

  HasVisibility getGroupsUnselectedLedVisible();

  HasVisibility getTimeSlicesSelectedLedVisible();

  HasVisibility getTimeSlicesUnselectedLedVisible();

  HasVisibility geTopicSearchSelectedLedVisible();

  HasVisibility geTopicUnSearchSelectedLedVisible();

  HasVisibility getTopicsPanel();

  HasVisibility getPublishSetupVisible();

  HasClickHandlers getPublishSetup();

  HasClickHandlers getPublishMenu();

  /**
   * Enabled state is exposed separately from the click source for the publish menu and publish
   * setup.
   */
  HasEnabled getPublishMenuEnabled();

  HasEnabled getPublishSetupEnabled();

  HasVisibility getSnapshotVisible();

  HasClickHandlers getSnapshot();

  HasVisibility getPrintVisible();

  HasClickHandlers getPrint();

  HasVisibility getSearchVisible();

  HasClickHandlers getSearch();

  HasClickHandlers getTopicsSelectedLedClick();

  HasClickHandlers getGroupsSelectedLedClick();

  HasClickHandlers getTimeSlicesSelectedLedClick();

  HasClickHandlers getTopicsSearchSelectedLedLedClick();

  HasClickHandlers getOptionsToolClick();

  HasClickHandlers getTimeSlicesMenu();

  HasClickHandlers getGroupsMenu();

  HasWidgets getToolbar();

  HasWidgets getMenuBar();

  HasWidgets getTopicPanel();

  /**
   * Mouse-out sources for the time slices and groups menus.
   */
  HasMouseOutHandlers getTimeSlicesOutMenu();

  HasMouseOutHandlers getGroupsOutMenu();

  HasText getStatusMessage();

  HasClickHandlers getHelpClick();

  HasVisibility getHelpVisibility();

  HasClickHandlers getHelpImgClick();

  HasVisibility getHelpImgVisibility();

  /**
   * The only member returned as a concrete widget type.
   */
  StackLayoutPanel getStackLayoutPanel();

}
