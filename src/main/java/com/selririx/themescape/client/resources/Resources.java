/*
 * Declares the application's GWT client bundle. The GWT compiler generates an implementation of
 * this interface, usually obtained through GWT.create, and each annotated accessor returns a
 * stylesheet, image or raw file packaged at build time. The two CssResource types, Style and
 * DocStyle, expose class names read from style.css and doc.css, and their rules take effect only
 * once the stylesheet has been injected with ensureInjected. ScrollbarResources is a separate
 * bundle that restyles GWT's native scrollbars. Relative @Source names resolve against this
 * package, so every listed file must exist there or the build fails.
 */
package com.selririx.themescape.client.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.DataResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.NativeHorizontalScrollbar;
import com.google.gwt.user.client.ui.NativeVerticalScrollbar;

/**
 * All common GWT client bundle resources.
 * 
 * 
 */
public interface Resources extends ClientBundle {

	/**
	 * All css style.
	 * 
	 * 
	 */
	public interface Style extends CssResource {

		static final String DEFAULT_CSS = "com/selririx/themescape/client/resources/style.css";

		/**
		 * Each accessor returns the runtime class name for the CSS class of the same name in
		 * style.css. Callers pass that returned string to addStyleName or setStyleName instead of
		 * a literal, because the generator may rename classes. Matching is by exact name, so
		 * renaming a method without renaming the CSS class, or the reverse, disconnects the style.
		 */
		String stackHeader();

		String stackNorth();

		String stackSouth();

		String stackCenter();

		String stackInputPanel();

		String stackInputLeftPanel();

		String stackPager();

		String stackInput();

		String topicsStackInput();

		String spaceSeparator();

		String groupColorCheckBox();

		String stackListBox();

		String stackHeaderIcon();

		String stackHeaderLabel();

		String stackIndicator();

		String querylabel();

		String stackError();

		String stackProgress();

		String stackQueryBox();

		String stackLabel();

		String docTableNorth();

		String docTableButton();

		String docTableNexPreButton();

		String docTableNext();

		String docTablePrevious();

		String docTableSortBy();

		String docTableSouth();

		String docTableToolBar();

		String groupspaceSeparator();

		String docTableToolButton();

		String docTableDisableToolButton();

		String docTableLabel();

		String docTableInput();

		String groupColorizedLabel();

		String docTablePager();

		String docTableStatus();

		String docTableStatusBar();

		String docTablePanel();

		String docTableDocument();

		String docTableDocLoadingLabel();

		String viewportTitleLabel();

		String viewportDebugLabel();

		String viewportToolBar();

		String viewportToolButton();

		String viewportZoomButton();

		String viewportPushButton();

		String viewportRestButton();

		String viewportToggleButton();

		String selectionModeToggleButton();

		String viewportProgressBar();

		String expandCollapseImage();

		String mousePanel();

		String peakLabel();

		String regionLabel();

		String labelEditor();

		String highlightedLabel();

		String exportResultTextArea();

		String copyTextArea();

		String dialogBox();

		String dialogPanel();

		String dialogGroup();

		String dialogHeading();

		String dialogError();

		String dialogLabelTop();

		String dialogLabel();

		String dialogLabelLeft();

		String dialogCaptionPanel();

		String optionsMapLabelsCaptionPanel();

		String optionsDotSizeCaptionPanel();

		String optionsDocumentCaptionPanel();

		String optionsGroupCaptionPanel();

		String optionsAppearanceCaptionPanel();

		String optionsGridCaptionPanel();

		// --- Text Box ---
		String dialogInputTextField();

		String dialogReadOnlyMinTextField();

		String paddingTop3px();

		String dialogReadOnlyTextField();

		String dialogReadOnlySliderMaxTextField();

		String dialogReadOnlyMaxTextField();

		String dialogDotDisMinTextField();

		String dialogDotDisMaxTextField();

		String dialogInlineLabel();

		String dialogLabelBrihtness();

		String dialogCheckBox();

		String dialogLabelNormal();

		String dialogLabelGrid();

		String dialogLabelShownUpto();

		String dialogLabelPeak();

		String dialogLabelColorScheme();

		String dialogLabelPreview();

		String dialogCheckBox1();

		String dialogActionButton();

		String dialogAction();

		String dialogActionLeft();

		String dialogTextArea();

		String dialogSearch();

		String dialogProgressBar();

		String dialogBusyImage();

		String dialogRadioButton();

		String dialogInputDateField();

		String dialogList();

		String dialogListUnselect();

		String dialogFooter();

		String dialogFooterCenter();

		String dialogCloseIcon();

		String dialogSearchField();

		String executeButton();

		String editTimeSliceIntervalPanel();

		String contentItemDot();

		String errorBar();

		String closeErrorButton();

		String cursorOpenHand();

		String cursorClosedHand();

		String cursorPointer();

		String cursorText();

		String cursorMove();

		String cursorNResize();

		String cursorCrosshair();

		String cursorAltSimpleSel();

		String cursorSimpleSel();

		String cursorFreeSel();

		String topicPanel();

		String selectionSummaryPanel();

		String documentSummaryPanel();

		String timeSlicePanel();

		String timeSliceButtons();

		String groupPanel();

		String queryPanel();

		String anchorClick();

		String mainToolBar();

		String mainMenuBar();

		String mainToolButton();

		String mainToolDisabled();

		String mainToolStatusBar();

		String mainMenuItem();

		String cancelButton();

		String spacer10x10();

		String optionsTree();

		String themeHelp();

		String markPageButton();

		String optionsDialogLabel();

		String themeHelpIcon();

		String themeHelpDiv();

		String docTableTabs();

		String loadingIconText();

		String loadingIconImage();

		String publishSetupTabs();

		String cursorshiftFreeSel();

		String cursorShiftSimpleSel();

		String cursorAltFreeSel();

		String documentTooltipFrame();

		String emptyPanelContent();

		String westPanelNorth();

		String messageContent();

		String expandWestImage();

		/**
		 * The capital C is part of the lookup, so the stylesheet class must be spelled
		 * CollapseWestImage with the same case. The accessor expandWestImage above, by contrast,
		 * starts in lower case.
		 */
		String CollapseWestImage();

		String items();

		String chkBoxHeader();

		String dataGridHighlightRow();

		String dataGridImgString();

		String dataGridLastColumnRow();
	}

	/**
	 * A second, small stylesheet kept apart from Style and exposed through docStyle(). It carries
	 * only two class names, so it can be injected on its own wherever just these rules are needed.
	 */
	public interface DocStyle extends CssResource {

		/**
		 * The path to the default CSS styles used by this resource.
		 */
		static final String DEFAULT_CSS = "com/selririx/themescape/client/resources/doc.css";

		/**
		 * Like the Style accessors, these return the names of the matching classes in doc.css.
		 */
		String fieldLabel();

		String fieldContent();
	}

	/**
	 * Custom styles for the native vertical and horizontal scrollbars.
	 */
	public static interface ScrollbarResources
			extends NativeVerticalScrollbar.Resources, NativeHorizontalScrollbar.Resources {

		/**
		 * Extending both native scrollbar Resources interfaces lets one generated instance be
		 * passed to both NativeVerticalScrollbar and NativeHorizontalScrollbar. The two listed
		 * files are combined into one stylesheet in this order, so the custom file comes ahead of
		 * GWT's stock vertical scrollbar CSS in the result.
		 */
		@Source({ "CustomScrollbar.css", "com/google/gwt/user/client/ui/NativeVerticalScrollbar.css" })
		@Override
		NativeVerticalScrollbar.Style nativeVerticalScrollbarStyle();

		/**
		 * The horizontal bar follows the same arrangement. The local CustomHorizontalScrollbar.css
		 * is combined with GWT's default file, which is taken from GWT's own package by its full
		 * path.
		 */
		@Source({ "CustomHorizontalScrollbar.css", "com/google/gwt/user/client/ui/NativeHorizontalScrollbar.css" })
		@Override
		NativeHorizontalScrollbar.Style nativeHorizontalScrollbarStyle();
	}

	/**
	 * The styles used in this widget.
	 */
	@CssResource.NotStrict
	@Source(Style.DEFAULT_CSS)
	Style style();

	/**
	 * As with style() above, NotStrict stops the build from failing when an accessor has no
	 * matching class in the stylesheet. With as many accessors as Style has, a mismatched name
	 * then goes unreported at compile time instead.
	 */
	@CssResource.NotStrict
	@Source(DocStyle.DEFAULT_CSS)
	DocStyle docStyle();

	/**
	 * Image names resolve relative to this package. Each ImageResource supplies its URL and its
	 * width and height, and the generator may pack small images into a combined sprite.
	 */
	@Source("error.png")
	ImageResource error();

	@Source("confirm.png")
	ImageResource confirm();

	/******************** Cell Table ********************/

	@Source("cellTableLoading.gif")
	ImageResource dataGridLoading();

	/**
	 * Both mainLoading and dataGridLoading point at cellTableLoading.gif, so replacing that file
	 * changes both indicators at once.
	 */
	@Source("cellTableLoading.gif")
	ImageResource mainLoading();

	/**
	 * loading and loadingBig are separate files, ajax_loader.gif and ajax_loader_big.gif, rather
	 * than one image scaled, so each size is edited on its own.
	 */
	@Source("ajax_loader.gif")
	ImageResource loading();

	@Source("ajax_loader_big.gif")
	ImageResource loadingBig();

	@Source("published_big.gif")
	ImageResource publishBig();

	@Source("published_small.gif")
	ImageResource publishSmall();

	@Source("selection_group.gif")
	ImageResource selectionGroup();

	@Source("gt_topic.gif")
	ImageResource topicGroup();

	@Source("Topics.png")
	ImageResource topicGroupMenu();

	@Source("TimeSlice.png")
	ImageResource timesliceMenu();

	@Source("Binoculars-a.png")
	ImageResource topicsearchMenu();

	@Source("GroupIntersectionMode.png")
	ImageResource groupMenu();

	@Source("search_group.gif")
	ImageResource searchGroup();

	@Source("checkmark.gif")
	ImageResource checkMark();

	@Source("tree_open.gif")
	ImageResource treeOpen();

	@Source("tree_closed.gif")
	ImageResource treeClosed();

	@Source("left_arrow.png")
	ImageResource leftArrow();

	@Source("right_arrow.png")
	ImageResource rightArrow();

	@Source("zoomin.png")
	ImageResource zoomIn();

	@Source("zoomout.png")
	ImageResource zoomOut();

	@Source("zoomreset.png")
	ImageResource zoomReset();

	/**
	 * From here on, many accessors pair a normal image with a file whose name ends in -Disabled,
	 * for example zoomReset with zoomResetDisabled and toolLabelEdit with toolLabelEditDisabled.
	 * Each member of a pair is a separate file, so changing one leaves the other unchanged.
	 */
	@Source("ZoomFull-Disabled.png")
	ImageResource zoomResetDisabled();

	@Source("tb_labeledit.png")
	ImageResource toolLabelEdit();

	@Source("Caret2-Disabled.png")
	ImageResource toolLabelEditDisabled();

	@Source("tb_regular.png")
	ImageResource toolRegular();

	@Source("BlackArrowCursor-Disabled.png")
	ImageResource toolRegularDisabled();

	@Source("tb_selpoly.png")
	ImageResource toolPoly();

	@Source("FreeSelection-Disabled.png")
	ImageResource toolPolyDisabled();

	@Source("tb_selregion.png")
	ImageResource toolRegion();

	@Source("SimpleSelection-Disabled.png")
	ImageResource toolRegionDisabled();

	@Source("toptendoc.gif")
	ImageResource topTenDoc();

	@Source("rolloverdoc.gif")
	ImageResource rollOverDoc();

	@Source("closeIcon.png")
	ImageResource closeIcon();

	@Source("db_prev.png")
	ImageResource prevDocTool();

	@Source("db_next.png")
	ImageResource nextDocTool();

	@Source("expand_left.gif")
	ImageResource resizeLeftImage();

	@Source("expand_right.gif")
	ImageResource resizeRightImage();

	@Source("expand_up.gif")
	ImageResource resizeUpImage();

	@Source("expand_down.gif")
	ImageResource resizeDownImage();

	@Source("AccordiaonIndicator-On-16x16.png")
	ImageResource ledOnImage();

	@Source("AccordiaonIndicator-Off-16x16.png")
	ImageResource ledOffImage();

	@Source("LED_disabled.gif")
	ImageResource ledNoneImage();

	@Source("close.png")
	ImageResource close();

	@Source("options_tool.png")
	ImageResource optionsTool();

	@Source("help_icon.gif")
	ImageResource helpTool();

	@Source("Galaxies.gif")
	ImageResource galaxies();

	@Source("Hills.gif")
	ImageResource hills();

	@Source("Ice.gif")
	ImageResource ice();

	@Source("Islands.gif")
	ImageResource islands();

	@Source("8x8.png")
	ImageResource spacer8x8();

	@Source("publish_tool.png")
	ImageResource publishTool();

	@Source("PublishTool-Disabled.png")
	ImageResource publishToolDisable();

	@Source("snapshot_tool.png")
	ImageResource snapshotTool();

	@Source("print_tool.png")
	ImageResource printTool();

	@Source("search_tool.png")
	ImageResource searchTool();

	@Source("group_tool.png")
	ImageResource groupTool();

	@Source("query_tool.png")
	ImageResource queryTool();

	@Source("timeslice_tool.png")
	ImageResource timeSliceTool();

	@Source("undo.png")
	ImageResource undoTool();

	@Source("Undo-Disabled.png")
	ImageResource undoToolDisabled();

	@Source("redo.png")
	ImageResource redoTool();

	@Source("Redo-Disabled.png")
	ImageResource redoDisabled();

	@Source("separator.png")
	ImageResource separator();

	@Source("backward.png")
	ImageResource backwardTool();

	@Source("forward.png")
	ImageResource forwardTool();

	@Source("slider.gif")
	ImageResource slider();

	@Source("sliderDisabled.gif")
	ImageResource sliderDisabled();

	@Source("sliderSliding.gif")
	ImageResource sliderSliding();

	@Source("alert.png")
	ImageResource alert();

	@Source("GroupSingleMode.png")
	ImageResource singleMode();

	@Source("GroupUnionMode.png")
	ImageResource unionMode();

	/**
	 * This uses the same file as groupMenu above, GroupIntersectionMode.png, so the menu image and
	 * this mode image cannot differ unless one of them is given a new file.
	 */
	@Source("GroupIntersectionMode.png")
	ImageResource interectionMode();

	@Source("GroupDifferenceMode.png")
	ImageResource differenceMode();

	@Source("notify.png")
	ImageResource notifyImage();

	@Source("coloredGroupHeader.png")
	ImageResource coloredGroupHeader();

	/**
	 * Cursors.
	 */

	@Source("closedhand.cur")
	@DataResource.DoNotEmbed
	DataResource closedHand();

	/**
	 * Like closedHand above, DoNotEmbed keeps the .cur file out of the generated code as a data
	 * URL, so getUrl() points to a separately emitted file. Every cursor accessor from closedHand
	 * through shiftSimpleSelCursor carries this annotation.
	 */
	@Source("openhand.cur")
	@DataResource.DoNotEmbed
	DataResource openHand();

	@Source("altmansel.cur")
	@DataResource.DoNotEmbed
	DataResource altSimpleSel();

	/* Alternate simple selection cursor for cross hair cursor */

	@Source("altFreeSel.cur")
	@DataResource.DoNotEmbed
	DataResource altFreeSel();

	/* Alternate free selection tool cursor for cross hair cursor */

	@Source("mansel.cur")
	@DataResource.DoNotEmbed
	DataResource simpleSelCursor();

	@Source("FreeSelectionCur.cur")
	@DataResource.DoNotEmbed
	DataResource freeSelCursor();

	@Source("shiftFree.cur")
	@DataResource.DoNotEmbed
	DataResource shiftFreeSelCursor();

	@Source("shiftSimple.cur")
	@DataResource.DoNotEmbed
	DataResource shiftSimpleSelCursor();

	/**
	 * treeDown and treeRight use downArrow.gif and rightArrow.gif. These are distinct from the
	 * treeOpen and treeClosed images, and from the right_arrow.png behind rightArrow().
	 */
	@Source("downArrow.gif")
	ImageResource treeDown();

	@Source("rightArrow.gif")
	ImageResource treeRight();

	@Source("db_all.png")
	ImageResource allImage();

	/**
	 * The disabled image for allImage is Reset-Disabled.png, a file name that does not follow the
	 * db_all pattern.
	 */
	@Source("Reset-Disabled.png")
	ImageResource allImageDisabled();

	@Source("db_topic.png")
	ImageResource topicImage();

	@Source("db_contour.png")
	ImageResource contourImage();

	@Source("db_group.png")
	ImageResource groupImage();

	@Source("db_query.png")
	ImageResource queryImage();

	@Source("db_circle.png")
	ImageResource circleImage();

	/**
	 * circleImage and linksImage each have a -Disabled counterpart. So do selectionImage and the
	 * earlier zoom, tool, undo and redo images.
	 */
	@Source("SelectionModeCircle-Disabled.png")
	ImageResource circleImageDisabled();

	@Source("SelectionModeImplicitLinks2b.png")
	ImageResource linksImage();

	@Source("SelectionModeImplicitLinks2b-Disabled.png")
	ImageResource linkImageDisabled();

	/**
	 * selectionImage and selectionImageDisabled form an enabled/disabled pair.
	 */
	@Source("db_clump.png")
	ImageResource clumpImage();

	@Source("db_selection.png")
	ImageResource selectionImage();

	@Source("SelectionModeSelection-Disabled.png")
	ImageResource selectionImageDisabled();
}
