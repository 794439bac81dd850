/*
 * Drives the topics grid: a multi-select model over the topic list turns the user's picks into
 * group selections sent on the event bus, and group selections from elsewhere are applied back
 * onto the grid. Topics start loading at construction, and onBind makes the grid's data provider
 * list their backing list. The first model change after binding drops the orphan-docs topic unless
 * configured to show it, then applies any pending group selection that includes the topic index
 * group. The copy button puts a tab-separated list of selected topics in a popup, and unselect-all
 * clears the grid selection.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.ModelChangedEvent;
import com.selririx.themescape.client.model.ModelChangedHandler;
import com.selririx.themescape.client.mvp.copy.CopyDisplay;
import com.selririx.themescape.client.mvp.copy.CopyPresenter;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.TopicDTO;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * One shared instance that reacts to selection changes in its own grid and to selection events on
 * the bus.
 */
@Singleton
public class TopicsPresenter
    extends
    PresenterWidget<TopicsDisplay<TopicDTO>>
    implements
    ChangeSelectionHandler,
    SelectionChangeEvent.Handler {

  private static Logger logger = Logger.getLogger(TopicsPresenter.class.getName());

  // Whether the first model change has already been handled
  private boolean topicsFetched = false;

  private final MainDisplay mainDisplay;
  private final DTOCollection<TopicDTO> topics;
  private final ContentItemSelectionModel contentItemSelectionModel;
  private final UIMessages messages;
  private final DTOSelectionModel<TopicDTO> selectionModel;
  private final ListDataProvider<TopicDTO> dataProvider;
  private final GridColumnLayout<TopicDTO> layout;
  private final AsyncProvider<CopyPresenter> copyPresenter;
  private final ColumnSortEvent.ListHandler<TopicDTO> sortHandler;
  /**
   * When false, the orphan-docs topic is taken out of the backing list on the first model change.
   */
  private final boolean showOrphanDocTopic;
  private final BaseDisplay progressDisplay;

  @Inject
  public TopicsPresenter(
      @Named("topics") TopicsDisplay<TopicDTO> display,
      @Named("topics") GridColumnLayout<TopicDTO> layout,
      @Named("topics") ListDataProvider<TopicDTO> dataProvider,
      @Named("sodt") boolean showOrphanDocTopic,
      AsyncProvider<CopyPresenter> copyPresenter,
      DTOSelectionModel<TopicDTO> selectionModel,
      MainDisplay mainDisplay,
      BaseDisplay progressDisplay,
      EventBus eventBus,
      DTOCollection<TopicDTO> topics,
      ContentItemSelectionModel contentItemSelectionModel,
      UIMessages messages) {
    super(eventBus, display);
    this.mainDisplay = mainDisplay;
    this.progressDisplay = progressDisplay;
    this.topics = topics;
    this.copyPresenter = copyPresenter;
    this.contentItemSelectionModel = contentItemSelectionModel;
    this.messages = messages;
    this.selectionModel = selectionModel;
    this.dataProvider = dataProvider;
    this.layout = layout;
    this.showOrphanDocTopic = showOrphanDocTopic;

    // Sorts the data provider's list in place, so it must wrap the same list instance that onBind
    // hands to the topic collection.
    sortHandler = new ColumnSortEvent.ListHandler<TopicDTO>(dataProvider.getList());
    // The one-time follow-up to this load is hooked up in onBind through a model-changed handler.
    topics.fetchAll(display, null);
    // Sets the copy and unselect-all buttons from the selection model's state, so with nothing
    // selected both start disabled.
    updateUI();
  }

  /**
   * The TreeSet keeps the ids in ascending order and drops repeats.
   */
  private TreeSet<Integer> getSelectedIdsAsSet() {
    TreeSet<Integer> ids = new TreeSet<Integer>();
    for (TopicDTO topic : selectionModel.getSelectedSet()) {
      ids.add(topic.getId());
    }
    return ids;
  }

  /**
   * Keeps the combine mode and colorize flag of the last group selection. Example: with mode
   * SINGLE, current groups {5} and one topic picked, the groups become just the topic index group;
   * with any other mode they become {5, topic index}. With no topics picked, the topic index group
   * is removed, and if no group is left a null selection is sent.
   */
  public void onSelectionChange(SelectionChangeEvent event) {
    Set<Integer> topicIds = getSelectedIdsAsSet();

    boolean colorize = contentItemSelectionModel.getLastGroupColorizeMode();
    GroupSelection.Operation op = contentItemSelectionModel.getLastGroupCombineMode();

    Set<Integer> selectedGroupIds;
    // Only a current group selection carries its group ids forward; any other kind starts from an
    // empty set.
    if (contentItemSelectionModel.getCurrentSelection() instanceof GroupSelection) {
      GroupSelection groupSelection = (GroupSelection) contentItemSelectionModel
          .getCurrentSelection();
      selectedGroupIds = groupSelection.getGroupIds();
    }
    else {
      selectedGroupIds = new HashSet<Integer>();
    }

    if (!topicIds.isEmpty()) {
      // Make sure doc topics group is selected
      if (!selectedGroupIds.contains(GroupSelection.TOPIC_INDEX_GROUP_ID)) {
        if (op == GroupSelection.Operation.SINGLE) {
          selectedGroupIds = new HashSet<Integer>();
        }
        else {
          // Copies before adding, so the set held by the current selection is left unchanged.
          selectedGroupIds = new HashSet<Integer>(selectedGroupIds);
        }
        selectedGroupIds.add(GroupSelection.TOPIC_INDEX_GROUP_ID);
      }
    }
    else {
      if (selectedGroupIds.contains(GroupSelection.TOPIC_INDEX_GROUP_ID)) {
        // Copies before removing, for the same reason as above.
        selectedGroupIds = new HashSet<Integer>(selectedGroupIds);
        selectedGroupIds.remove(new Integer(GroupSelection.TOPIC_INDEX_GROUP_ID));
      }

      // remove status message
      mainDisplay.getStatusMessage().setText("");
    }

    if (selectedGroupIds.isEmpty()) {
      // No group is left, so a null selection is sent to all listeners.
      getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));
    }
    else {
      // Topic ids travel with the group ids so receivers know which topics were picked.
      GroupSelection newGroupSelection = new GroupSelection(
          selectedGroupIds,
          topicIds,
          op,
          colorize);
      getEventBus().fireEvent(new ChangeSelectionEvent(newGroupSelection, Selection.Source.UI));
    }
    updateUI();
  }

  /**
   * Wires the grid, selection model, buttons and event handlers when the presenter is bound.
   */
  @Override
  protected void onBind() {
    dataProvider.addDataDisplay(getView().getData());

    // From here on the collection writes into the grid's own list, so loaded topics show in the
    // grid and sortHandler sorts that same list.
    topics.setBackingList(dataProvider.getList());
    getView().getSortHandlers().addColumnSortHandler(sortHandler);
    getView().setColumnLayout(layout, sortHandler);
    getView().markSortedColumn(1, false);
    getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
    getView().getData().setSelectionModel(selectionModel);
    selectionModel.enableMultiselect(true, false);
    selectionModel.addSelectionChangeHandler(this);
    getView().getCopyButton().addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // The copy presenter is loaded asynchronously; a load failure is sent on the bus as a
        // server error.
        copyPresenter.get(new AsyncCallback<CopyPresenter>() {

          @Override
          public void onFailure(Throwable caught) {
            getEventBus().fireEvent(new ServerErrorEvent(caught));
          }

          @Override
          public void onSuccess(CopyPresenter presenter) {
            StringBuilder sb = new StringBuilder();
            // Walks the whole collection rather than the selected set, so lines follow collection
            // order. Example: a selected topic "data mining" with 12 documents gives "Data
            // Mining\t12 \n".
            for (TopicDTO topic : topics) {
              if (selectionModel.isSelected(topic)) {
                String label = convertToCamelCase(topic.getLabel());
                sb.append(label).append("\t").append(topic.getDocCount());
                sb.append(" \n");
              }
            }
            presenter.getView().getContent().setText(sb.toString());
            addToPopupSlot(presenter);
          }
        });
      }
    });

    getView().getUnselectAll().addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // clear() without an argument fires a selection change, so onSelectionChange sends the
        // updated selection and resets the buttons.
        selectionModel.clear();
      }
    });

    if (!BrowserUtils.isIE8orLower()) {
      // Resets the row count to zero, but only on browsers newer than IE8.
      getView().getData().setRowCount(0, false);
    }

    topics.addModelChangedHandler(new ModelChangedHandler<TopicDTO>() {
      @Override
      public void onModelChanged(ModelChangedEvent<TopicDTO> ev) {
        if (topicsFetched) {
          return; // only call this code once
        }
        topicsFetched = true;

        // showOrphanDocTopic = false means remove from model if found
        if (!showOrphanDocTopic) {
          TopicDTO orphans = topics.getById(TopicDTO.ORPHAN_DOCS_TOPIC_ID);
          if (orphans != null) {
            // Removes from the backing list directly, which is also the list the grid shows.
            topics.getBackingList().remove(orphans);
          }
        }

        // Apply a pending selection that includes the topics group
        if (contentItemSelectionModel.getPendingSelection() instanceof GroupSelection) {
          GroupSelection selection = (GroupSelection) contentItemSelectionModel
              .getPendingSelection();
          if (selection.getGroupIds().contains(GroupSelection.TOPIC_INDEX_GROUP_ID)) {
            // If the pending source is UI, updateFromSelection leaves the grid as it is.
            updateFromSelection(selection, contentItemSelectionModel.getPendingSource());
          }
        }
      }
    });

    // Swaps the LEDs, clears the status text and clears the selection with an event so the change
    // is sent; stopPropagation keeps the click from reaching enclosing widgets.
    mainDisplay.getTopicsSelectedLedClick().addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        mainDisplay.getTopicsSelectedLedVisible().setVisible(false);
        mainDisplay.getTopicsUnselectedLedVisible().setVisible(true);
        mainDisplay.getStatusMessage().setText("");
        clearSelection(true);
        event.stopPropagation();
      }
    });
  }

  @Override
  protected void onUnbind() {

  }

  /**
   * Replaces the grid selection with the selection's topic ids, e.g. ids {3, 7} leave just those
   * two selected. clear(false) and setSelected(..., false) fire no selection change, so nothing is
   * sent back on the bus.
   */
  private void updateFromSelection(GroupSelection selection, Selection.Source source) {
    // Ignore selections that came from this UI to prevent feedback loops
    if ((source == Selection.Source.UI)) {
      return;
    }

    selectionModel.clear(false);

    for (int id : selection.getTopicIds()) {
      TopicDTO topic = topics.getById(id);
      selectionModel.setSelected(topic, true, false);
    }

    // Force an explicit refresh so the grid reflects the new selection
    dataProvider.refresh();
    updateUI();
  }

  /**
   * With fireEvent, clear() triggers onSelectionChange, which sends the new selection and resets
   * the buttons; without it, the selection is cleared silently and the grid and buttons are
   * refreshed here.
   */
  private void clearSelection(boolean fireEvent) {
    if (fireEvent) {
      selectionModel.clear();
    }
    else {
      selectionModel.clear(false);
      dataProvider.refresh();
      updateUI();
    }
  }

  /**
   * Selections that lack the topic index group, or are not group selections, silently empty the
   * grid. Those with the group are applied with a null source, which never matches the UI check,
   * so this includes selections sent by onSelectionChange.
   */
  @Override
  public void onChangeSelection(ChangeSelectionEvent event) {
    if (event.getSelection() instanceof GroupSelection) {
      GroupSelection selection = (GroupSelection) event.getSelection();

      if (selection.getGroupIds().contains(GroupSelection.TOPIC_INDEX_GROUP_ID)) {
        updateFromSelection(selection, null);
      }
      else {
        // Not our selection
        clearSelection(false);
      }
    }
    else {
      // Not our selection
      clearSelection(false);
    }
  }

  /**
   * Both buttons are enabled only while at least one topic is selected.
   */
  private void updateUI() {
    Set<TopicDTO> selset = selectionModel.getSelectedSet();
    getView().getCopyEnable().setEnabled(!selset.isEmpty());
    getView().getUnselectAllEnable().setEnabled(!selset.isEmpty());
  }

  protected void revealDisplay() {
    mainDisplay.revealWidget(getView().asWidget());
  }

  /**
   * Upper-cases the first letter of each space-separated word and keeps the spaces. Example: "data
   * mining" splits into "data", "" and "mining" and gives "Data  Mining".
   */
  public String convertToCamelCase(String value) {
    StringBuilder ret = new StringBuilder(value.length());
    for (String word : value.split(" ")) {
      if (!word.isEmpty()) {
        ret.append(word.substring(0, 1).toUpperCase());
        ret.append(word.substring(1));
      }
      // Adds a space after each piece until the output is as long as the input, so the last word
      // gets none.
      if (!(ret.length() == value.length())) {
        ret.append(" ");
      }
    }
    return ret.toString();
  }

}
