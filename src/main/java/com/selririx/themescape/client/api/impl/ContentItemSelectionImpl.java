/*
 * Exposes the document selection to exported script callers. Reads come from
 * ContentItemSelectionModel and the show_all_docs parameter. Most changes go out as
 * ChangeSelectionEvent on the event bus instead of altering the model directly; the sort order and
 * the failure path of select are the exceptions. Modes and sort orders are offered as OptionItem
 * values from cached option factories and can be chosen either by item or by string value. select
 * asks the server for documents by id and, when any are found, wraps them in a temporary group and
 * selects it; getCursor pages through the model's current items.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.selririx.themescape.client.api.CompletionCallback;
import com.selririx.themescape.client.api.ContentItemCursor;
import com.selririx.themescape.client.api.ContentItemSelection;
import com.selririx.themescape.client.api.OptionItem;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.rpc.ExplicitQuery;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.ArrayList;
import java.util.List;

import net.customware.gwt.dispatch.client.DispatchAsync;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("ContentItemSelection")
@ExportPackage("")
public class ContentItemSelectionImpl implements ContentItemSelection {
  /**
   * Passed as the base indicator for every mode option, including the null option listed first.
   */
  private static final String ALL_MODE_VALUE = "ALL";

  private final UIMessages msg;
  private final Parameters params;
  private final ContentItemSelectionModel selectionModel;
  private final EventBus eventBus;
  private final HasValue<QueryOptions> queryOptions;
  private final DispatchAsync dispatcher;
  private final BaseDisplay progressDisplay;
  private final AssistedCursorFactory cursorFactory;
  private final OptionFactory<QueryOptions.SortOrder> optionFactoryForSortOrder;
  private final OptionFactory<SelectionMode> optionFactoryForSelectionMode;
  private final DTOCollection<GroupDTO> groups;
  private final HasValue<MapEntryDTO> mapEntry;
  /**
   * Kept so that setStateHandler can remove the previous listener.
   */
  private HandlerRegistration stateHandlerRegistration;

  @Inject
  @NoExport
  public ContentItemSelectionImpl(UIMessages msg, Parameters params,
    ContentItemSelectionModel selectionModel, HasValue<QueryOptions> queryOptions,
    DispatchAsync dispatcher, BaseDisplay progressDisplay, AssistedCursorFactory cursorFactory,
    DTOCollection<GroupDTO> groups, HasValue<MapEntryDTO> mapEntry,
    OptionFactory<QueryOptions.SortOrder> optionFactoryForSortOrder,
    OptionFactory<SelectionMode> optionFactoryForSelectionMode, EventBus eventBus)
  {
    this.msg = msg;
    this.params = params;
    this.selectionModel = selectionModel;
    this.queryOptions = queryOptions;
    this.dispatcher = dispatcher;
    this.progressDisplay = progressDisplay;
    this.eventBus = eventBus;
    this.cursorFactory = cursorFactory;
    this.groups = groups;
    this.mapEntry = mapEntry;
    this.optionFactoryForSortOrder = optionFactoryForSortOrder;
    this.optionFactoryForSelectionMode = optionFactoryForSelectionMode;
  }

  private boolean shouldDisplayAllDocs() {
    // Defaults to true when the parameter is absent.
    return params.getBoolean("show_all_docs", true);
  }

  public String getStatus() {
    Selection sel = selectionModel.getCurrentSelection();
    // A selection describes itself using the same size and exactness this object reports.
    if (sel != null) {
      return sel.getDescription(getSize(), isExact(), msg);
    }
    // With no selection, the text depends on whether all map documents are shown.
    if (!shouldDisplayAllDocs()) {
      return msg.docTableNoDocsSelected();
    }
    return msg.docTableMapDocs(getSize());
  }

  public int getSize() {
    Selection sel = selectionModel.getCurrentSelection();
    // Reports 0 when nothing is selected and all-document display is off, even if the model holds
    // items.
    if (sel == null && !shouldDisplayAllDocs()) {
      return 0;
    }
    // A null item set counts as 0.
    return (selectionModel.getItems() != null ? selectionModel.getItems().getCount() : 0);
  }

  public boolean isExact() {
    // A missing item set is treated as exact.
    return (selectionModel.getItems() != null ? selectionModel.getItems().isExact() : true);
  }

  public void setStateHandler(final StateCallback callback) {
    // Each call replaces the handler registered by the previous call.
    if (stateHandlerRegistration != null) {
      stateHandlerRegistration.removeHandler();
    }
    // The callback gets no event data, so it must query this object for the new state.
    stateHandlerRegistration = eventBus.addHandler(DocSelectionEvent.TYPE, new DocSelectionHandler() {
      public void onDocSelection(DocSelectionEvent event) {
        callback.onStateChanged();
      }
    });
  }

  public OptionItem getMode() {
    // Served from the cache, so the current mode yields the same item instance that
    // getAvailableModes lists.
    return optionFactoryForSelectionMode.createInstance(selectionModel.getCurrentMode(),
      ALL_MODE_VALUE);
  }

  public OptionItem[] getAvailableModes() {
    List<OptionItemImpl> list = new ArrayList<OptionItemImpl>();
    // The null-backed option always comes first.
    list.add(optionFactoryForSelectionMode.createInstance(null, ALL_MODE_VALUE));
    // Modes follow their declaration order, and each is listed at most once: if it has a stored
    // selection or is the current mode. For example, with modes A, B and C, where only B has a
    // stored selection and C is current, the list is null, B, C.
    for (SelectionMode mode : SelectionMode.values()) {
      if (selectionModel.getLastSelectionByMode(mode) != null) {
        list.add(optionFactoryForSelectionMode.createInstance(mode, ALL_MODE_VALUE));
      } else if (selectionModel.getCurrentMode() == mode) {
        list.add(optionFactoryForSelectionMode.createInstance(mode, ALL_MODE_VALUE));
      }
    }
    OptionItemImpl[] modes = new OptionItemImpl[list.size()];
    return list.toArray(modes);
  }

  public void setMode(OptionItem mode) {
    // Any OptionItem not built by these factories fails the cast with ClassCastException.
    setMode((OptionItemImpl) mode);
  }

  private void setMode(OptionItemImpl<SelectionMode> mode) {
    // The event carries the last selection stored for that mode; this method does not change the
    // model itself.
    Selection selection = selectionModel.getLastSelectionByMode(mode.getBackedEnum());
    eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.DOCTABLE));
  }

  public void setMode(String value) {
    // Matches on getValue: the first match wins, an unknown value does nothing, and a null value
    // throws NullPointerException.
    for (OptionItem mode : getAvailableModes()) {
      if (value.equals(mode.getValue())) {
        setMode(mode);
        break;
      }
    }
  }

  public OptionItem getSort() {
    QueryOptions.SortOrder sort = queryOptions.getValue().getSortOrder();
    // Sort options carry no base indicator.
    return optionFactoryForSortOrder.createInstance(sort, null);
  }

  public void setSort(String value) {
    // Uses the same matching rules as setMode(String).
    for (OptionItem sort : getAvailableSortOrders()) {
      if (value.equals(sort.getValue())) {
        setSort(sort);
        break;
      }
    }
  }

  public OptionItem[] getAvailableSortOrders() {
    List<OptionItemImpl> list = new ArrayList<OptionItemImpl>();
    // The order follows the model's sort options.
    for (QueryOptions.SortOrder sort : selectionModel.getSortOptions().getValue().getOrderOptions()) {
      list.add(optionFactoryForSortOrder.createInstance(sort, null));
    }
    OptionItemImpl[] sortOrders = new OptionItemImpl[list.size()];
    return list.toArray(sortOrders);
  }

  public void setSort(OptionItem order) {
    // Any OptionItem not built by these factories fails the cast with ClassCastException.
    setSort((OptionItemImpl) order);
  }

  /**
   * Given user's chosen sort order, update selection model and overall query options, then grab
   * current selection and update doctable to re-display it using new sort order.
   */
  public void setSort(OptionItemImpl<QueryOptions.SortOrder> sort) {
    // The model's user sort order is set before the query options change, so both already agree
    // when the ValueChangeEvent fires.
    selectionModel.setUserSortOrder(sort.getBackedEnum());
    QueryOptions current = queryOptions.getValue();
    // Sets a fresh copy instead of mutating the current value. The true argument makes setValue
    // fire a ValueChangeEvent when the sort changes.
    QueryOptions newOptions = new QueryOptions(current, false, true);
    newOptions.setSortOrder(sort.getBackedEnum());
    queryOptions.setValue(newOptions, true);
    Selection selection = selectionModel.getCurrentSelection();
    eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.DOCTABLE));
  }

  public void select(String[] ids, boolean showNewGroupPopup, final CompletionCallback callback) {
    final StringBuilder sb = new StringBuilder();
    // Ids are joined with single spaces, so a, b, c becomes a b c; an empty array sends an empty
    // query.
    for (String id : ids) {
      if (sb.length() != 0) {
        sb.append(' ');
      }
      sb.append(id);
    }

    String query = sb.toString();
    ExplicitQuery action = new ExplicitQuery(QueryType.IDS, query);
    dispatcher.execute(action,
      new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
        public void onFailure(Throwable e) {
          // On failure, the selection is replaced by an empty set carrying the error message
          // before the caller hears of it.
          selectionModel.select(null, RemoteSet.emptyInstance(), Selection.Source.API,
            e.getMessage(), false);
          callback.onFailure(e.getMessage());
        }

        public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result) {
          // The caller is told of success before the group is built, and also when nothing
          // matched.
          callback.onSuccess();
          // An empty result leaves the current selection as it is.
          if (result.getRemoteSet().isEmpty()) {
            return;
          }

          GroupDTO newGroup = new GroupDTO();
          // The result becomes an unsaved group under the temporary id, holding the returned set
          // as its members.
          newGroup.setId(GroupSelection.NEW_TEMP_GROUP_ID);
          newGroup.setDocCount(result.getRemoteSet().getCount());
          newGroup.setMany(result.getRemoteSet());
          newGroup.setType(GroupDTO.GroupType.SELECTION);
          newGroup.setName(msg.groupTI());
          // The parent stays 0 unless the loop below finds a MANUAL group.
          int parentID = 0;
          String contentSet = params.get("content", null);
          // The isPat test on the content parameter does not depend on the loop group, so when it
          // fails no group qualifies; otherwise the first group with MANUAL creation type becomes
          // the parent.
          for (GroupDTO group : groups) {
            if (group.getCreationType() != null
              && ContentUtils.isPat(contentSet)
              && group.getCreationType().equals(GroupDTO.GroupCreationType.MANUAL))
            {
              parentID = group.getId();
              break;
            }
          }
          // The creation type is set only when the map entry version is above 7; otherwise it
          // stays unset.
          if (mapEntry.getValue().getVersion() > 7) {
            newGroup.setCreationType(GroupDTO.GroupCreationType.MANUAL);
          }
          newGroup.setParentId(parentID);
          // Registers the group as current before the event names it by id.
          groups.setCurrent(newGroup);
          // Reuses the colorize and combine settings of the last group selection.
          boolean colorize = selectionModel.getLastGroupColorizeMode();
          GroupSelection.Operation op = selectionModel.getLastGroupCombineMode();
          GroupSelection selection = new GroupSelection(newGroup.getId(), colorize, op);
          eventBus.fireEvent(new ChangeSelectionEvent(selection, Selection.Source.API));
        }
      });
  }

  public ContentItemCursor getCursor() {
    // Each call builds a new cursor starting from the first page; if the model has no items, the
    // cursor reports no next page and not expired.
    return cursorFactory.createCursor(selectionModel.getItems());
  }
}
