/*
 * Declares the client's user-interface text as a GWT Messages interface. GWT's deferred binding
 * generates the implementation, and each method returns the pattern stored under that method's
 * name in the resources for the active locale. Arguments are substituted into the pattern's
 * numbered placeholders, so a method with no parameters yields fixed text and one with parameters
 * yields a filled-in sentence. The annotation marks the default messages as English, and the
 * interface holds no fields, so calls may be made in any order.
 */
package com.selririx.themescape.client.resources;

import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;

/**
 *  An interface for i18n.
 */
@LocalizableResource.DefaultLocale("en")
public interface UIMessages extends Messages {
	
	
	  /**
	   * Each method name doubles as the key looked up in the locale resources, so renaming a
	   * method here requires renaming its entry in every translation file as well.
	   */
	  public String missingMapId();
	  /**
	   * groupName is inserted wherever the pattern has {0}; with a group called Alpha, the
	   * confirmation text carries Alpha at that spot.
	   */
	  public String confirmGroupDelete(String groupName);
	  /**
	   * Caption and body are separate keys, so a dialog title and its message are translated
	   * independently of each other.
	   */
	  public String confirmGroupDeleteCaption();
	  public String groupProperties();
	  public String confirmTimeSliceDelete();
	  public String confirmTimeSliceDeleteAll();
	  public String confirmTimeSliceDeleteCaption();
	  public String confirmTimeSliceStateCloneCaption();
	  /**
	   * numberOfTimeStates fills {0} but carries no PluralCount annotation, so the same pattern is
	   * used for a value of 1 and for a value of 7.
	   */
	  public String confirmTimeSliceStateClone(int numberOfTimeStates);
	  public String messageCaption();
	  public String commonTopicGroup();
	  public String commonSelectionGroup();
	  public String commonSearchGroup();
	  public String commonResizeColumn();
	  public String color();
	  public String group();
	  public String queryCancel();
	  public String topicGroupType();
	  public String searchGroupType();
	  public String selectionGroupType();
	  public String groupTool();
	  public String groupsTableLabel();
	  public String groupsCombineMode();
	  public String groupTableNewGroup();
	  public String groupTableTopicIndex();
	  public String groupTableName();
	  public String groupTableDocs();
	  public String noGroupSelection();
	  public String groupTableJoinType();
	  public String groupPublished();
	  public String groupColorize();
	  public String groupNew();
	  public String groupEdit();
	  public String groupRemove();
	  public String copyTopics();
	  public String groupNoDocsFoundForGroupCombination();
	  public String groupType();
	  public String groupTI();
	  public String selectionNoMarkedDocs();
	  public String docTableSummary();
	  public String docTableDetails();
	  public String docTableTopic();
	  /**
	   * count is the only argument and lands in {0}; the caller supplies the already computed
	   * number.
	   */
	  public String docTableMapDocs(int count);
	  public String docTableTimeSliced();
	  /**
	   * Same single placeholder as the previous count message, filled from count.
	   */
	  public String docTableDisplayingVisibleDocs(int count);
	  public String docTableOf();
	  public String docTableNoDocsSelected();
	  public String docTableRank();
	  public String docTableIdTitlePat();
	  public String docTableIdTitle();
	  public String docTableDate();
	  public String docTableLoading();
	  public String docTableSortById();
	  public String docTableSortByIdDescending();
	  public String docTableSortByRandomOrder();
	  public String docTableSortByDateAscending();
	  public String docTableSortByDateDescending();
	  public String docTableSortByRank();
	  public String docTableSortByLabel();
	  public String docTableSelAll();
	  public String docTableSelTopic();
	  public String docTableSelContour();
	  public String docTableSelGroup();
	  public String docTableSelQuery();
	  public String docTableSelCircle();
	  public String docTableSelLinks();
	  public String docTableSelClump();
	  public String docTableSelManual();
	  public String docTableSelMarked();
	  public String docTableExportTool();
	  public String docTablePrevDoc();
	  public String docTableNextDoc();
	  public String docTablePrevDocClick();
	  public String docTableNextDocClick();
	  public String docTableUnmarkAllClick();
	  public String docTableUnmarkAll();
	  public String docTableMarkAllClick();
	  public String docTableMarkAll();
	  public String docTableMarkDocClick();
	  public String docTableMarkDoc();
	  public String docTableUnmarkDocClick();
	  public String docTableUnmarkDoc();
	  public String docTableOrigDocClick();
	  public String docTableOrigDoc();
	  public String docTableSelectTool();
	  public String docTableUnselectTool();
	  public String docTableShowPins();
	  public String docTableShowDocView();
	  public String docTableHideDocView();
	  public String docTableChkBoxHeader();
	  public String exportDocuments();
	  public String exportSize();
	  public String exportSelectAll();
	  public String exportButton();
	  public String exportCancel();
	  public String exportClose();
	  /**
	   * Arguments map by position, soFar to {0} and total to {1}, so exportFetching(40, 200) puts
	   * 40 and 200 into those two slots in whatever order the pattern places them.
	   */
	  public String exportFetching(int soFar,int total);
	  public String exportDate();
	  public String exportId();
	  public String exportTitle();
	  public String scoreRank();
	  public String relevanceRank();
	  public String distanceRank();
	  public String frequencyRank();
	  public String documentIdRank();
	  public String viewportTitleUnavailable();
	  public String viewportNavigationMode();
	  public String viewportSimpleSelectionMode();
	  public String viewportFreeSelectionMode();
	  public String viewportLabelEditMode();
	  /**
	   * mapContoursSize is the sole value and fills {0} of the tooltip pattern.
	   */
	  public String viewportContourTooltip(int mapContoursSize);
	  public String viewportZoomIn();
	  public String viewportZoomOut();
	  public String viewportFullView();
	  public String viewportDirectSelection();
	  public String viewportUndo();
	  public String viewportRedo();
	  public String topicCopy();
	  public String topicTableTopic();
	  public String topicTableDocs();
	  public String topicNoDocsFoundForTopicIntersection();
	  public String topicNoDroppedDocs();
	  public String copyToClipboard();
	  public String copyClose();
	  public String topicUnselectAll();
	  /**
	   * paginatorRowStart, paginatorRowEnd and rowCount fill {0}, {1} and {2}; a call with 1, 25
	   * and 300 places those numbers in that order, and the next key covers the empty case without
	   * any arguments.
	   */
	  public String rowsDisplayed(int paginatorRowStart,int paginatorRowEnd,int rowCount);
	  public String rowsDisplayedNone();
	  public String summaryTableTopic();
	  public String summaryTableDocs();
	  public String summaryTableOccurs();
	  public String summaryNoTopics();
	  public String summaryNoSelection();
	  public String documentNotSelected();
	  public String documentNoTopics();
	  public String documentTermOccurs();
	  public String timeSliceTool();
	  public String timeSliceTableNewTimeSlice();
	  public String timeSliceProperties();
	  public String timeSliceDocuments();
	  public String timeSliceTableName();
	  public String timeSliceTableDocs();
	  public String timeSliceTableStart();
	  public String timeSliceTableEnd();
	  /**
	   * current fills {0}; nothing here checks that it is a plausible decade, so range rules stay
	   * with the caller.
	   */
	  public String timeSliceDecade(int current);
	  public String timeSliceYear(int current);
	  /**
	   * current goes to {0} and m to {1}, for example 2010 and 3; no month range is enforced by
	   * this interface.
	   */
	  public String timeSliceYearMonth(int current,int m);
	  /**
	   * Three string arguments fill {0}, {1} and {2} in declaration order, so the dates arrive
	   * already formatted by the caller.
	   */
	  public String timesliceStatusmessage(String sliceName,String fromDate,String toDate);
	  public String noTimeSliceSelected();
	  public String timeSliceRemove();
	  public String timeSliceEdit();
	  public String timeSliceNew();
	  public String timeSliceNewGroup();
	  public String timeSliceClone();
	  public String timeSliceRemoveAll();
	  public String timeSliceTableNoTimeSliceSaved();
	  public String editGroupNoDocs();
	  public String editGroupName();
	  public String editGroupQuery();
	  public String editGroupSizeToBeComputed();
	  public String editGroupSizeCalculating();
	  public String editTimeSliceEndBeforeStart();
	  public String editTimeSliceInvalidDateRange();
	  public String editTimeSliceInvalidDate();
	  public String editTimeSliceOutOfDateRange();
	  public String editTimeSliceNoValidDates();
	  public String editGroupProperties();
	  public String editTimeSliceFrom();
	  public String editTimeSliceTo();
	  public String editTimesliceRequired();
	  public String queryTool();
	  public String queryTypeBoolean();
	  public String queryTypeDocumentIds();
	  public String queryTypeDocumentGuids();
	  public String queryTypeAllTheWords();
	  public String queryTypeAnyOfTheWords();
	  public String queryTypeLiteralPhrase();
	  public String querySearch();
	  public String queryNoDocsFound();
	  public String queryLookFor();
	  public String queryText();
	  public String queryDocumentIdText();
	  public String queryNoDocumentsFound();
	  public String queryInvalid();
	  public String queryTooFrequentTerms();
	  public String queryExpansionTooBroad();
	  public String queryInvalidGeneral();
	  public String queryNoDocumentsFoundAlertMessage();
	  /**
	   * numMatches fills {0} of the status pattern, with one wording for every count.
	   */
	  public String queryStatusMessage(int numMatches);
	  public String queryReady();
	  public String selectionNoCircleDocs();
	  public String selectionNoLinksFound();
	  /**
	   * PluralCount, inherited as a nested type of Messages and so usable without an import, lets
	   * linkcount pick among plural variants of this key; for English a value of 1 selects the
	   * singular form and any other value the general pattern.
	   */
	  public String selectionLinksToCenter(@PluralCount int linkcount);
	  /**
	   * The inexact wording is its own key with its own plural variants, chosen by the same count
	   * rule as the exact one.
	   */
	  public String selectionLinksToCenterInexact(@PluralCount int linkcount);
	  /**
	   * selCount drives plural selection here in the same way linkcount does above, and also fills
	   * {0}.
	   */
	  public String selectionDocsInsideCircle(@PluralCount int selCount);
	  public String selectionDocsInsideCircleInexact(@PluralCount int selCount);
	  /**
	   * Without PluralCount, linkcount only fills {0}; the same pattern serves 1 and 100
	   * documents.
	   */
	  public String selectionDocsInClump(int linkcount);
	  public String selectionDocsInClumpInexact(int linkcount);
	  public String selectionDocsInContour(int linkcount);
	  public String selectionDocsInContourInexact(int linkcount);
	  /**
	   * Only the count is substituted, so the group combination mode must already be implied by
	   * the pattern text.
	   */
	  public String selectionDocsInGroupCombination(int linkcount);
	  /**
	   * Mixed argument types map by position: groupcount to {0} and name to {1}.
	   */
	  public String selectionDocsInSingleGroup(int groupcount,String name);
	  /**
	   * The four mode variants that follow are separate keys taking the same groupcount, so each
	   * mode gets its own translated sentence.
	   */
	  public String selectionDocsInGroupSingleMode(int groupcount);
	  public String selectionDocsInGroupUnionMode(int groupcount);
	  public String selectionDocsInGroupDifferenceMode(int groupcount);
	  public String selectionDocsInGroupIntersectionMode(int groupcount);
	  /**
	   * Fixed text with no argument, unlike the counted manual selection messages that follow.
	   */
	  public String selectionManualDocSetExpired();
	  public String selectionManualDocs(int selCount);
	  public String selectionManualDocsInexact(int selCount);
	  public String selectionMarkedDocs(int selCount);
	  public String selectionSearchResults(int selCount);
	  public String selectionDocsInTopicCombination(int linkcount);
	  public String working();
	  public String loading();
	  /**
	   * The approximate and exact counts use separate keys, so a translation can phrase an
	   * estimate differently from a precise figure.
	   */
	  public String approximatelyDocCount(int count);
	  public String exactDocCount(int count);
	  /**
	   * The URL is produced by the same placeholder substitution as other messages; the String
	   * return type applies no HTML escaping, so recordTrackingNo appears in the result exactly as
	   * passed.
	   */
	  public String patRecordViewURL(String recordTrackingNo);
	  /**
	   * site fills {0} and access fills {1} of the URL pattern.
	   */
	  public String litRecordViewURL(String site,String access);
	  /**
	   * principal is a String placed at {0}, while patent is an int placed at {1}.
	   */
	  public String frontPageURL(String principal,int patent);
	  public String frontPageLoadingAlt();
	  /**
	   * docCount fills {0} of the search label.
	   */
	  public String topicSearch(int docCount);
	  public String selectionCenterDocument();
	  public String topicSearchTimeSliceSelect();
	  public String editGroupBasicInformation();
	  public String editGroupSize();
	  public String editGroupCreated();
	  public String editGroupModified();
	  public String editGroupCreationSettings();
	  public String editGroupType();
	  public String editGroupSearchString();
	  public String editGroupContents();
	  public String editGroupPubsettings();
	  public String editGroupPublish();
	  public String editGroupDefaultName();
	  public String editGroupRemove();
	  public String editGroupFindDocument();
	  public String editGroupNoMatchesFound();
	  public String editGroupRequired();
	  /**
	   * Generic dialog button texts that any dialog can share, rather than keys tied to a single
	   * feature.
	   */
	  public String dialogOk();
	  public String dialogCancel();
	  public String dialogClose();
	  public String dialogApply();
	  public String dialogSave();
	  public String dialogCloseIcon();
	  public String dialogYes();
	  public String dialogNo();
	  public String editTimeSliceSize();
	  public String editTimeSliceCreated();
	  public String editTimeSliceModified();
	  public String editTimeSliceCreationSettings();
	  public String editTimeSlicePublish();
	  public String editTimeSliceBasicInfo();
	  public String editTimeSliceName();
	  public String editTimeSliceTimeRange();
	  public String editTimeSliceStartDate();
	  public String editTimeSliceEndDate();
	  public String editTimeSliceRangeLabel();
	  public String editTimeSliceAutoSlicing();
	  public String editTimeSliceCreateSlice();
	  public String editTimeSliceDecade();
	  public String editTimeSliceAnnual();
	  public String editTimeSliceMonthly();
	  public String editTimeSliceSliceSize();
	  public String editTimeSliceNewTimeSlice();
	  public String editTimeSlicePublication();
	  public String editTimeSliceTenYears();
	  public String editTimeSliceOneYear();
	  public String editTimeSliceOneMonth();
	  public String mainViewMoreTopicsSelected();
	  public String mainViewNoTopicsSelected();
	  public String mainViewTopics();
	  public String mainViewSeSummary();
	  public String mainViewNoSeSummary();
	  public String mainViewDoc();
	  public String mainViewNoDoc();
	  public String mainViewGroupSel();
	  public String mainViewNoGroup();
	  public String mainViewGroup();
	  public String mainViewTimeslicesSel();
	  public String mainViewNoTimeslices();
	  public String mainViewTimeslices();
	  public String mainViewHideTools();
	  public String mainViewHideDoc();
	  public String mainViewShowTools();
	  public String mainViewShowDoc();
	  public String mainViewSummary();
	  public String mainViewPublish();
	  public String mainViewDocSummary();
	  public String mainViewTopicSearch();
	  public String mainViewVerticalDragger();
	  public String mainViewHorizontalDragger();
	  public String mainServerError();
	  public String mainErrorDetails();
	  public String mainOptions();
	  public String mainMenuTimeSlices();
	  public String mainMenuGroups();
	  public String mainMenuPublishedGroups();
	  public String mainMenuUnpublishedGroups();
	  public String mainMenuUnselectAllGroups();
	  public String mainMenuGroupTool();
	  public String mainMenuPublishedTimeSlices();
	  public String mainMenuUnpublishedTimeSlices();
	  public String mainMenuUnselectAllTimeSlices();
	  public String mainMenuTimeSliceTool();
	  public String mainMenuGroupToolStatusMessage();
	  public String mainMenuTimeSliceToolStatusMessage();
	  public String optionsCaption();
	  public String optionsColorScheme();
	  public String optionsPreview();
	  public String optionsGrid();
	  public String optionsMapLabels();
	  public String options();
	  public String optionsApply();
	  public String optionsMapGrid();
	  public String optionsGridResolution();
	  public String optionsDispGridLines();
	  public String optionsDispGridLabels();
	  public String optionsLabelsDrawn();
	  public String optionsPeakLabelBrightness();
	  public String optionsRegionLabelBrightness();
	  public String optionsShownup();
	  public String optionsMapsDrawn();
	  public String optionsResolutionTwo();
	  public String optionsResolutionFour();
	  public String optionsResolutionEight();
	  public String optionsResolutionSixteen();
	  public String optionsColorSchemeHills();
	  public String optionsColorSchemeIslands();
	  public String optionsColorSchemeIce();
	  public String optionsColorSchemeGalaxies();
	  public String optionsPeakLabelSize();
	  public String optionsPeakRegionLabelSize();
	  public String optionsPeakLabelFont();
	  public String optionsRegionLabelFont();
	  public String optionsFontVerdana();
	  public String optionsFontMSGothic();
	  public String optionsFontArialUnicodeMS();
	  public String optionsPrint();
	  public String optionsTools();
	  public String optionsGroups();
	  public String optionsAppearance();
	  public String optionsToolsSettings();
	  public String optionsTopicsFrame();
	  public String optionsInvalidValueCaption();
	  public String optionsNumberOfLabelsMustBeInRange();
	  public String optionNumberOfDots();
	  public String optionsInvalidNumberOfLabelsValue();
	  public String printingOptions();
	  public String groupsOptions();
	  public String optionsSerachGroupsUpdate();
	  public String optionsPrintAndShading();
	  public String optionsMin();
	  public String optionsMinDot();
	  public String optionsMax();
	  public String optionsFastPerf();
	  public String optionsSlowPerf();
	  /**
	   * This limit key and the two after it have no arguments; each is paired with a Comma variant
	   * further on under a separate key, so every form is translated on its own.
	   */
	  public String PatMaxLimit();
	  public String LitMaxLimit();
	  public String BusMaxLimit();
	  public String PatMaxLimitComma();
	  public String LitMaxLimitComma();
	  public String BusMaxLimitComma();
	  public String aboutOptions();
	  /**
	   * maxDots arrives as a String, so any number formatting happens before the value reaches
	   * {0}.
	   */
	  public String optionsMaxDot(String maxDots);
	  /**
	   * max is likewise a String and fills {0} of the note.
	   */
	  public String optionsNote(String max);
	  public String aboutOptionsContent();
	  public String combinationModeSingle();
	  public String combinationModeIntersection();
	  public String combinationModeUnion();
	  public String combinationModeDifference();
	  public String defaultCombinationMode();
	  public String optionsDocuments();
	  public String optionsDotSize();
	  public String numberOfDots();
	  public String optionsDocumentViewer();
	  public String showDocumentViewerGroupsSelected();
	  public String showDocumentSummaryInTooltip();
	  public String about();
	  public String mapsAreDrawnIn();
	  public String mapGrid();
	  public String mapsLabelsDrawnIn();
	  public String showUpTo();
	  public String labelsOnEachPeak();
	  public String optionsSave();
	  /**
	   * The following three keys are fixed label texts with no arguments.
	   */
	  public String labelSamll();
	  public String labelMedium();
	  public String labelLarge();
	  public String mainPublish();
	  public String mainSnapshot();
	  public String mainPrint();
	  public String mainGroups();
	  public String mainTimeSlices();
	  public String mainQuery();
	  public String mainSearch();
	  /**
	   * webappName fills {0}, so the same pattern adapts to whichever application name the caller
	   * passes.
	   */
	  public String mainSearchIn(String webappName);
	  /**
	   * oper fills {0}; the caller decides how the operation is named.
	   */
	  public String mainUndo(String oper);
	  /**
	   * Mirrors the undo key with its own pattern and the same single oper argument.
	   */
	  public String mainRedo(String oper);
	  public String mainHelp();
	  public String mainThemeScapeHelp();
	  public String editLabel();
	  public String publishCaption();
	  public String publishHeader();
	  /**
	   * size fills {0} of the group count line.
	   */
	  public String publishNumberOfGroups(int size);
	  /**
	   * numberOfTimeStates fills {0}, using the same rule as the group count above.
	   */
	  public String publishNumberOfTimeSlices(int numberOfTimeStates);
	  public String publishButton();
	  public String publishSetupButton();
	  /**
	   * title is inserted into {0} unchanged.
	   */
	  public String publishTitle(String title);
	  /**
	   * desc is inserted into {0} in the same way as the title.
	   */
	  public String publishDesc(String desc);
	  /**
	   * Fixed fallback text with no argument, kept separate from the title pattern.
	   */
	  public String publishUntitled();
	  public String publishSetupCaption();
	  public String publishSetupMapTitle();
	  public String publishSetupSizeLabel();
	  public String publishSetupCreatedLabel();
	  public String publishSetupModifiedLabel();
	  public String publishSetupGeneral();
	  public String publishSetupBasicInformation();
	  public String publishSetupPreview();
	  public String publishSetupGroups();
	  public String publishSetupTimeSlices();
	  public String publishSetupMapDescription();
	  public String publishSetupDescription();
	  public String publishSetupPublish();
	  public String publishSetupUnpublish();
	  public String publishSetupPublishedGroups();
	  public String publishSetupUnpublishedGroups();
	  public String publishSetupPublishedSlices();
	  public String publishSetupUnpublishedSlices();
	  /**
	   * Fixed text with no argument, so its result depends only on the active locale.
	   */
	  public String publishSliceDate();
	  public String snapshotTitle();
	  public String snapshotHeader();
	  public String snapshotDownload();
	  public String myGroups();
	  public String myGroupsMsg();
	  /**
	   * Last key of the interface; adding a new method after it also requires a matching entry in
	   * the resources under the new name.
	   */
	  public String editColorTitle();

	  
	  
	  
	  
}
