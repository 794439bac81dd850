/*
 * Receives every dock layout model and column layout model of the interface through Guice and
 * returns each one by its role. It also adds buttons to the main display's toolbar and menu bar.
 * Dock layouts are stored under the general LayoutModel type and cast back to DockLayoutModelImpl
 * on the way out, while column layouts are returned as injected. Buttons are created here, styled
 * from the shared resources, placed in the display and then wrapped in ToolButtonImpl so callers
 * can act on them.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.DockLayoutModel;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.api.LayoutManager;
import com.selririx.themescape.client.api.ToolButton;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.Resources;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Controls the layout of the user interface.
 * 
 */

@Export("LayoutManager")
@ExportPackage("")
public class LayoutManagerImpl implements LayoutManager {

  /**
   * Supplies the toolbar, the menu bar and the built-in feature buttons that the button methods
   * use.
   */
  private final MainDisplay mainDisplay;
  private final Resources res;

  /**
   * Each dock layout field here must hold a DockLayoutModelImpl at run time, because each getter
   * casts to that class and a different implementation would throw ClassCastException.
   */
  private final LayoutModel<DockLayoutPanel> rootLayout;
  private final LayoutModel<DockLayoutPanel> splitLayout;
  private final LayoutModel<DockLayoutPanel> westLayout;

  private final LayoutModel<DockLayoutPanel> docviewLayout;
  private final LayoutModel<DockLayoutPanel> docSplitLayout;
  
  private final LayoutModel<DockLayoutPanel> centerLayout;
  private final LayoutModel<DockLayoutPanel> topicsLayout;
  private final LayoutModel<DockLayoutPanel> summaryLayout;
  private final LayoutModel<DockLayoutPanel> documentLayout;
  
  private final LayoutModel<DockLayoutPanel> groupsLayout;
  private final LayoutModel<DockLayoutPanel> timeslicesLayout;
  private final LayoutModel<DockLayoutPanel> queryLayout;
  /**
   * Column layouts need no cast, and each getter returns its field unchanged.
   */
  private final GridColumnLayoutModel groupsColumnLayout;
  private final GridColumnLayoutModel slicesColumnLayout;
  private final GridColumnLayoutModel topicsColumnLayout;
  private final GridColumnLayoutModel doctableColumnLayout;
  private final GridColumnLayoutModel docSummaryColumnLayout;
  private final GridColumnLayoutModel docDetailsColumnLayout;
  private final GridColumnLayoutModel pubGroupsColumnLayout;
  private final GridColumnLayoutModel pubSlicesColumnLayout;


  /**
   * Invoked by Guice, when injecting root dependencies.
   */
  @Inject
  @NoExport
  public LayoutManagerImpl(MainDisplay display, Resources res,
      @Named("root") LayoutModel<DockLayoutPanel> rootLayout, 
      @Named("split") LayoutModel<DockLayoutPanel> splitLayout,
      @Named("west") LayoutModel<DockLayoutPanel> westLayout, 
      @Named("center") LayoutModel<DockLayoutPanel> centerLayout,
      @Named("topics") LayoutModel<DockLayoutPanel> topicsLayout,
      @Named("summary") LayoutModel<DockLayoutPanel> summaryLayout,
      @Named("document") LayoutModel<DockLayoutPanel> documentLayout,
      @Named("groups") LayoutModel<DockLayoutPanel> groupsLayout,
      @Named("timeslices") LayoutModel<DockLayoutPanel> timeslicesLayout,
      @Named("query") LayoutModel<DockLayoutPanel> queryLayout,
      @Named("doctable") LayoutModel<DockLayoutPanel> docviewLayout, 
      @Named("docsplit") LayoutModel<DockLayoutPanel> docSplitLayout,
      @Named("groups") GridColumnLayoutModel groupsColumnLayout,
      @Named("timeslices") GridColumnLayoutModel slicesColumnLayout,
      @Named("pubgroups") GridColumnLayoutModel pubGroupsColumnLayout,
      @Named("pubslices")GridColumnLayoutModel pubSlicesColumnLayout,
      @Named("topics") GridColumnLayoutModel topicsColumnLayout,
      @Named("doctable") GridColumnLayoutModel doctableColumnLayout,
      @Named("summary") GridColumnLayoutModel docSummaryColumnLayout,
      @Named("document") GridColumnLayoutModel docDetailsColumnLayout) {
    // A Guice key pairs the name with the type, so @Named("groups") on a LayoutModel and on a
    // GridColumnLayoutModel resolve to separate bindings. The same holds for timeslices, topics,
    // summary, document and doctable.
    super();
    this.mainDisplay = display;
    this.res = res;
    this.splitLayout = splitLayout;
    this.rootLayout = rootLayout;
    this.westLayout = westLayout;
    this.centerLayout = centerLayout;
    this.docviewLayout = docviewLayout;
    this.docSplitLayout = docSplitLayout;
    this.topicsLayout = topicsLayout;
    this.summaryLayout = summaryLayout;
    this.documentLayout = documentLayout;
    this.groupsLayout = groupsLayout;
    this.timeslicesLayout = timeslicesLayout;
    this.queryLayout = queryLayout;
    this.groupsColumnLayout = groupsColumnLayout;
    this.slicesColumnLayout = slicesColumnLayout;
    this.pubGroupsColumnLayout = pubGroupsColumnLayout;
    this.pubSlicesColumnLayout = pubSlicesColumnLayout;
    this.topicsColumnLayout = topicsColumnLayout;
    this.doctableColumnLayout = doctableColumnLayout;
    this.docSummaryColumnLayout = docSummaryColumnLayout;
    this.docDetailsColumnLayout = docDetailsColumnLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getRoot() {
    // this cast is intentional
    return (DockLayoutModelImpl) rootLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getSplit() {
    // this cast is intentional
    return (DockLayoutModelImpl) splitLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getStack() {
    // this cast is intentional
    return (DockLayoutModelImpl) westLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getDocViewer() {
    // this cast is intentional
    return (DockLayoutModelImpl) docviewLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getDocSplit() {
    // this cast is intentional
    return (DockLayoutModelImpl) docSplitLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getViewport() {
    // this cast is intentional
    return (DockLayoutModelImpl) centerLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getTopics() {
    // this cast is intentional
    return (DockLayoutModelImpl) topicsLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getSelectionSummary() {
    // this cast is intentional
    return (DockLayoutModelImpl) summaryLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getDocumentSummary() {
    // this cast is intentional
    return (DockLayoutModelImpl) documentLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getGroups() {
    // this cast is intentional
    return (DockLayoutModelImpl) groupsLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getTimeslices() {
    // this cast is intentional
    return (DockLayoutModelImpl) timeslicesLayout;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DockLayoutModel getQuery() {
    // this cast is intentional
    return (DockLayoutModelImpl) queryLayout;
  }


  @Override
  public ToolButton addTool(String imageUrl) {
    // Each call adds a new button, even for an image URL used before, and nothing tracks or
    // removes earlier buttons.
    PushButton tool = new PushButton(new Image(imageUrl));
    // The style name comes from the injected resources, so all toolbar buttons added here share
    // the look defined there.
    tool.addStyleName(res.style().mainToolButton());
    mainDisplay.getToolbar().add(tool);

    // The wrapper holds the same PushButton that was placed in the toolbar, so changes made
    // through it show in the interface.
    return new ToolButtonImpl(tool);
  }


  @Override
  public ToolButton addMenuButton(String html) {
    // The Button constructor treats the argument as HTML, not as plain text.
    Button menuButton = new Button(html);
    menuButton.addStyleName(res.style().mainMenuItem());
    // Menu buttons go to the menu bar instead of the toolbar and get the menu item style instead
    // of the tool style.
    mainDisplay.getMenuBar().add(menuButton);

    return new ToolButtonImpl(menuButton);
  }


  @Override
  public ToolButton getFeatureTool(String featureName) {
    // Feature names are matched exactly by String.equals, so the match is case-sensitive, and a
    // null name matches nothing and reaches the null return.
    if ("search_feature".equals(featureName)) {
      // The casts expect the display to return PushButton instances for these features, and any
      // other widget type would throw ClassCastException here.
      return new ToolButtonImpl((PushButton) mainDisplay.getSearch());

    } else if ("print_feature".equals(featureName)) {
      return new ToolButtonImpl((PushButton) mainDisplay.getPrint());

    } else if ("publish_feature".equals(featureName)) {
      // The publish and export names both resolve to this publish setup button, so a caller that
      // changes one also changes the other.
      return new ToolButtonImpl((PushButton) mainDisplay.getPublishSetup());

    } else if ("export_feature".equals(featureName)) {
      // export shares the publish setup button
      return new ToolButtonImpl((PushButton) mainDisplay.getPublishSetup());

    } else {
      // An unknown name gives null instead of an exception, so callers must check the result.
      return null;
    }
  }


  /**
   * These getters return the injected instances as they are, so every caller shares one model per
   * table.
   */
  @Override
  public GridColumnLayoutModel getGroupsColumnLayout() {
    return groupsColumnLayout;
  }


  @Override
  public GridColumnLayoutModel getTimeSlicesColumnLayout() {
    return slicesColumnLayout;
  }

  
  @Override
  public GridColumnLayoutModel getTopicsColumnLayout() {
    return topicsColumnLayout;
  }

  @Override
  public GridColumnLayoutModel getDocTableColumnLayout() {
    return doctableColumnLayout;
  }

  @Override
  public GridColumnLayoutModel getDocSummaryColumnLayout() {
    return docSummaryColumnLayout;
  }
  
  @Override
  public GridColumnLayoutModel getDocDetailsColumnLayout() {
    return docDetailsColumnLayout;
  }


  /**
   * The publish setup tables have their own models, kept apart from the groups and time slices
   * models above.
   */
  @Override
  public GridColumnLayoutModel getPublishSetupGroupsColumnLayout() {
    return pubGroupsColumnLayout;
  }


  @Override
  public GridColumnLayoutModel getPublishSetupTimeSlicesColumnLayout() {
    return pubSlicesColumnLayout;
  }
  
}
