/*
 * Decides how content items are drawn for the current selection. It keeps a colour per selected
 * group, a group or sentinel per item, item counts per key and a set of marked items. Selection
 * events from the bus keep the group-to-colour map in step. colorize reads the selection last
 * committed to the selection model and fills the item maps; for a colorized group selection it
 * asks the server, through the dispatcher, to tag each item with its group. The fill and border
 * getters combine both maps with the colour scheme to produce a colour code for one item id, or
 * null.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MarkListChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.TagObjects;
import com.selririx.themescape.shared.rpc.TagObjectsResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

public class ContentItemColorModel {

	/**
	 * Used only to log failed tagging calls.
	 */
	private static Logger logger = Logger.getLogger(ContentItemColorModel.class
			.getName());

	/**
	 * Passed to the display callback of the tagging call.
	 */
	private final BaseDisplay display;

	/**
	 * Negative values are sentinels stored in place of a group id or palette index; 0..9 are
	 * palette indexes into the scheme's GROUP_COLOR0..GROUP_COLOR9 strings.
	 */
	public static final int NON_COLORED_INDEX = -1;
	public static final int MULTI_COLORED_INDEX = -2;
	public static final int OVER_COLORED_INDEX = -3;
	public static final int DROPPED_COLORED_INDEX = -4;
	public static final int MIN_COLOR_INDEX = 0;
	public static final int MAX_COLOR_INDEX = 9;
	public static final int COLOR_COUNT = 10;
	/**
	 * Matches the count of the four negative sentinels above.
	 */
	public static final int COLOR_OFFSET = 4; // 0 .. OVER_COLORED_INDEX;

	/**
	 * Maps a selected group id to a palette index 0..9, a sentinel, or a colour code converted
	 * from the group's own colour string. Entries survive across selections while their group
	 * stays selected.
	 */
	private Map<Integer, Integer> groupIdsColors = new HashMap<Integer, Integer>();
	/**
	 * Maps a content item id to the group id it was tagged with, or to a sentinel; rebuilt by
	 * colorize and emptied by clearColors.
	 */
	private Map<Integer, Integer> selectionIdToGroupMap = new HashMap<Integer, Integer>();
	/**
	 * Counts items per value of the previous map, sentinels included; for example three dropped
	 * items give {-4: 3}.
	 */
	private Map<Integer, Integer> selectedGroupToItemCountMap = new HashMap<Integer, Integer>();

	// document marks
	private HashSet<Integer> markedIds = new HashSet<Integer>();

	private final EventBus eventBus;
	private final DispatchAsync dispatcher;
	private final ContentItemSelectionModel contentItemSelectionModel;
	private final DTOCollection<GroupDTO> groups;
	private final ColorScheme colorScheme;

	@Inject
	public ContentItemColorModel(final EventBus eventBus,
			DispatchAsync dispatcher,

			ColorScheme colorScheme,
			ContentItemSelectionModel contentItemSelectionModel,
			DTOCollection<GroupDTO> groups, BaseDisplay display) {

		this.eventBus = eventBus;
		this.dispatcher = dispatcher;
		this.contentItemSelectionModel = contentItemSelectionModel;
		this.groups = groups;
		this.colorScheme = colorScheme;
		this.display = display;

		// Both a requested selection change and a committed document selection rerun the colour
		// assignment; the second run keeps existing entries, so indexes chosen on the first run
		// stay.
		eventBus.addHandler(ChangeSelectionEvent.TYPE,
				new ChangeSelectionHandler() {

					@Override
					public void onChangeSelection(ChangeSelectionEvent event) {
						updateColorsFromSelection(event.getSelection());
					}
				});

		eventBus.addHandler(DocSelectionEvent.TYPE, new DocSelectionHandler() {

			@Override
			public void onDocSelection(DocSelectionEvent event) {
				updateColorsFromSelection(event.getSelection());
			}
		});

	}

	/**
	 * Any non-group selection, null included, empties the colour map. For a group selection,
	 * groups that left the selection are dropped first. Then each selected group takes its own
	 * colour string if it has one. Otherwise a group already mapped keeps its value, and a new one
	 * gets NON_COLORED_INDEX under the SINGLE operation or else the lowest free palette index.
	 */
	private void updateColorsFromSelection(Selection selection) {
		if (selection instanceof GroupSelection) {
			GroupSelection groupsel = (GroupSelection) selection;
			for (Iterator<Map.Entry<Integer, Integer>> iter = groupIdsColors
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Integer, Integer> entry = iter.next();
				if (!groupsel.getGroupIds().contains(entry.getKey()))
					iter.remove();
			}

			// Example, groups without colour strings: map {5:0, 7:1} and new selection {7, 9}.
			// Group 5 is removed, usedColors is {1}, so group 9 gets index 0.
			Set<Integer> usedColors = new HashSet<Integer>(groupIdsColors
					.values());
			for (int id : groupsel.getGroupIds()) {
				// A group that is not loaded yet (the topic index before the groups panel, a new
				// search group) has no colour string of its own.
				GroupDTO group = groups.getById(id);
				String groupColor = group != null ? group.getGroupColor() : null;
				if (groupColor != null && !groupColor.isEmpty()) {
					// An explicit group colour is reapplied on every run and overrides any index
					// assigned before.
					groupIdsColors.put(id, GraphicsUtils.toColor(groupColor));
				} else if (!groupIdsColors.containsKey(id)) {
					int color = groupsel.getOp() == GroupSelection.Operation.SINGLE ? NON_COLORED_INDEX
							: nextAvailableColor(usedColors);
					groupIdsColors.put(id, color);
					// Recording the new value stops two new groups in the same pass from getting
					// the same index.
					usedColors.add(color);
				}
			}
		} else {
			groupIdsColors.clear();
		}
	}

	/**
	 * Scans 0..9 for the first index not in use; once all ten are taken, every further group gets
	 * OVER_COLORED_INDEX.
	 */
	private static int nextAvailableColor(Set<Integer> usedColors) {
		for (int color = MIN_COLOR_INDEX; color <= MAX_COLOR_INDEX; ++color) {
			if (!usedColors.contains(color))
				return color;
		}
		return OVER_COLORED_INDEX;
	}

	/**
	 * Groups not in the map report NON_COLORED_INDEX, the same value a SINGLE-operation group is
	 * stored with.
	 */
	public int getGroupColor(int groupId) {
		return groupIdsColors.containsKey(groupId) ? groupIdsColors.get(groupId)
				: NON_COLORED_INDEX;
	}

	public boolean hasItemCount(int groupId) {
		Integer count = selectedGroupToItemCountMap.get(groupId);
		return count != null && count > 0;
	}

	public int getItemCountByGroupId(int groupId) {
		Integer count = selectedGroupToItemCountMap.get(groupId);
		return count != null ? count : 0;
	}

	/**
	 * Sums every count, including those under sentinel keys such as dropped or multi-group items.
	 */
	public int getTotalItemCount() {
		int count = 0;
		for (Integer groupId : selectedGroupToItemCountMap.keySet()) {
			if (selectedGroupToItemCountMap.get(groupId) != null) {
				count += selectedGroupToItemCountMap.get(groupId);
			}
		}
		return count;
	}

	/**
	 * Sums counts only for keys that also appear in the group colour map; counts under other keys
	 * are left out.
	 */
	public int getColoredItemCount() {
		int count = 0;
		for (Integer groupid : groupIdsColors.keySet()) {
			if (selectedGroupToItemCountMap.get(groupid) != null) {
				count += selectedGroupToItemCountMap.get(groupid);
			}
		}
		return count;
	}

	public Integer getGroupIdOf(int id) {
		return selectionIdToGroupMap.get(id);
	}

	/**
	 * Iterates the item ids recorded by the last colorize run, in hash order.
	 */
	public Iterator<Integer> iterator() {
		return selectionIdToGroupMap.keySet().iterator();
	}

	/**
	 * Cases are checked in this order. No current selection gives the regular colour. An item with
	 * no recorded group gets the dimmed colour. A sentinel from -1 to -100, or a group without a
	 * colour entry, gets the temporary fill, except dropped items, which get null. A palette index
	 * 0..9 is looked up in the scheme. Any other value is written as hex and parsed back.
	 */
	public Integer getFillColorCodeOf(int id) {
		Integer groupId = getGroupIdOf(id);
		Integer groupColor = groupIdsColors.get(groupId);

		String fillColor;
		if (contentItemSelectionModel.getCurrentSelection() == null) {
			fillColor = colorScheme.REGULAR_DOCUMENT_COLOR();
		} else if (groupId == null
				|| (groupId.intValue() < 0 && groupId.intValue() > -101)
				|| groupColor == null) {
			if (groupId == null) {
				fillColor = colorScheme.DIMMED_DOCUMENT_COLOR();
			} else {
				if (groupId.intValue() == DROPPED_COLORED_INDEX) {
					return null;
				}
				fillColor = colorScheme.TEMPORARY_DOCUMENT_FILL_COLOR();
			}
		} else if (groupColor.intValue() >= 0
				&& groupColor.intValue() <= MAX_COLOR_INDEX) {
			fillColor = colorScheme.getString("GROUP_COLOR"
					+ groupColor.intValue());
		} else {
			// Colour codes stored from a group's own colour string land here; for example a stored
			// value of 0xff8800 becomes the string "ff8800" before conversion.
			fillColor = Integer.toHexString(groupColor.intValue());
		}

		return GraphicsUtils.toColor(fillColor);
	}

	/**
	 * Marks take priority and show even with no current selection. With a selection, every
	 * unmarked item that has a recorded group or sentinel gets the temporary border, except
	 * dropped items. Items without a record, and unmarked items when nothing is selected, get
	 * null.
	 */
	public Integer getBorderColorCodeOf(int id) {
		String strokeColor;
		if (isMarked(id)) {
			strokeColor = colorScheme.MARK_COLOR();
		} else if (contentItemSelectionModel.getCurrentSelection() != null) {
			Integer colorIndex = getGroupIdOf(id);
			if (colorIndex == null) {
				return null;
			} else {
				if (colorIndex.intValue() >= 0
						&& colorIndex.intValue() <= MAX_COLOR_INDEX) {
					strokeColor = colorScheme
							.TEMPORARY_DOCUMENT_BORDER_COLOR();
				} else {
					if (colorIndex.intValue() == DROPPED_COLORED_INDEX) {
						return null;
					}
					strokeColor = colorScheme
							.TEMPORARY_DOCUMENT_BORDER_COLOR();
				}
			}
		} else {
			return null;
		}

		return GraphicsUtils.parseColorProperty(strokeColor);
	}

	/**
	 * Clears only the per-item maps; group colours and marks are kept.
	 */
	private void clearColors() {
		selectionIdToGroupMap.clear();
		selectedGroupToItemCountMap.clear();
	}

	/**
	 * Reads the selection and item set from the selection model rather than from arguments. The
	 * handler is called synchronously on every path except the colorized one, where it is called
	 * only after a successful server reply. A failed reply clears the maps and fires a server
	 * error event without calling it.
	 */
	public void colorize(final ContentItemDTO[] items, final ReadyHandler handler) {
		Selection selection = contentItemSelectionModel.getCurrentSelection();

		if (selection == null || items == null) {
			clearColors();

		} else {
			boolean colorize = selection instanceof GroupSelection
					&& ((GroupSelection) selection).isColorized();

			// A dropped item set takes precedence over colorizing: every given item is recorded as
			// DROPPED_COLORED_INDEX and counted once, so n items give {-4: n}.
			if (contentItemSelectionModel.getItems().isDropped()) {
				clearColors();
				for (ContentItemDTO item : items) {
					selectionIdToGroupMap.put(item.getId(),
							DROPPED_COLORED_INDEX);
					updateSelectedItemCount(DROPPED_COLORED_INDEX);
				}

			} else if (colorize) {
				final GroupSelection groupSelection = (GroupSelection) selection;

				// refs and groupIds are parallel arrays in the iteration order of getGroupIds, so
				// a tag returned by the server indexes both.
				final int size = groupSelection.getGroupIds().size();
				@SuppressWarnings("unchecked")
				// requires because of stupid generics problems with arrays
				final RemoteSet<ContentItemDTO>[] refs = new RemoteSet[size];

				final int[] groupIds = new int[size];
				int index = 0;

				for (int groupId : groupSelection.getGroupIds()) {
					GroupDTO group = groups.getById(groupId);
					// A group id missing from the collection falls back to the collection's
					// current group, whose remote set is sent in its place while the original id
					// is kept in groupIds.
					if (group == null) {
						group = groups.getCurrent();
					}
					assert group != null;
					RemoteSet<ContentItemDTO> groupItems = group.getMany();
					groupIds[index] = groupId;
					refs[index++] = groupItems;
					assert !groupItems.isExpired() : "remote set can't be expired at this point";
				}

				dispatcher.execute(
						new TagObjects<ContentItemDTO>(ContentItemDTO.class,
								refs, items),
						new DisplayCallback<TagObjectsResult<ContentItemDTO>>(
								display) {

							@Override
							public void onFailure(Throwable caught) {
								clearColors();
								logger.log(Level.SEVERE, "Action failed", caught);
								eventBus.fireEvent(new ServerErrorEvent(caught));
							}

							@Override
							public void onSuccess(
									TagObjectsResult<ContentItemDTO> result) {

								// The maps are cleared only here, so the previous colouring stays
								// readable until the reply arrives.
								clearColors();
								result.getUpdates(refs);
								// tags[i] belongs to items[i]: MULTI_COLORED_INDEX and
								// NON_COLORED_INDEX pass through, and any other value is a
								// position in groupIds. Example: groupIds [12, 30] and tags [1,
								// -1, 0] give item 0 group 30, item 1 NON_COLORED_INDEX and item 2
								// group 12, each counted once.
								int[] tags = result.getTags();
								for (int i = 0; i < items.length; ++i) {
									int id = items[i].getId();
									int groupIndex = tags[i];
									switch (groupIndex) {
									case ContentItemColorModel.MULTI_COLORED_INDEX:
										selectionIdToGroupMap.put(id,
												ContentItemColorModel.MULTI_COLORED_INDEX);
										updateSelectedItemCount(ContentItemColorModel.MULTI_COLORED_INDEX);
										break;

									case ContentItemColorModel.NON_COLORED_INDEX:
										selectionIdToGroupMap.put(id,
												ContentItemColorModel.NON_COLORED_INDEX);
										updateSelectedItemCount(ContentItemColorModel.NON_COLORED_INDEX);
										break;
									default:
										int groupId = groupIds[groupIndex];
										selectionIdToGroupMap.put(id, groupId);
										updateSelectedItemCount(groupId);
										break;
									}
								}
								handler.onReady();
							}
						});

				// Returns here so the handler is not called before the reply.
				return;
			} else {
				// Selections that are not colorized groups record every item as NON_COLORED_INDEX.
				clearColors();

				for (ContentItemDTO item : items) {
					selectionIdToGroupMap.put(item.getId(),
							ContentItemColorModel.NON_COLORED_INDEX);
					updateSelectedItemCount(ContentItemColorModel.NON_COLORED_INDEX);
				}
			}
		}

		if (handler != null) {
			handler.onReady();
		}
	}

	/**
	 * The event is fired even when the id was already in, or already absent from, the set.
	 */
	public void mark(int docId, boolean mark) {
		if (mark) {
			markedIds.add(docId);
			eventBus.fireEvent(new MarkListChangedEvent());
		} else {
			markedIds.remove(docId);
			eventBus.fireEvent(new MarkListChangedEvent());
		}
	}

	/**
	 * Updates all items first and fires a single event for the batch.
	 */
	public void mark(ContentItemDTO[] items, boolean mark) {
		if (mark) {
			for (ContentItemDTO item : items) {
				markedIds.add(item.getId());
			}
			eventBus.fireEvent(new MarkListChangedEvent());
		} else {
			for (ContentItemDTO item : items) {
				markedIds.remove(item.getId());
			}
			eventBus.fireEvent(new MarkListChangedEvent());
		}
	}

	public boolean isMarked(int docId) {
		return markedIds.contains(docId);
	}

	/**
	 * Records an analytics event before clearing, even when no item was marked.
	 */
	public void clearMarks() {
		ThemescapeAnalytics.trackEvent("di-themescape-doc-viewer",
				"doc-summary-unmark-all");
		markedIds.clear();
		eventBus.fireEvent(new MarkListChangedEvent());
	}

	/**
	 * Returns the live set, so callers see later marks, and changes made through it fire no
	 * MarkListChangedEvent.
	 */
	public Set<Integer> getMakedIds() {
		return markedIds;
	}

	/**
	 * Starts a key at 1 on its first item and adds one for each further item.
	 */
	private void updateSelectedItemCount(int colorIndex) {
		if (selectedGroupToItemCountMap.get(colorIndex) == null) {
			selectedGroupToItemCountMap.put(colorIndex, 1);
		} else {
			int value = selectedGroupToItemCountMap.get(colorIndex);
			value++;
			selectedGroupToItemCountMap.put(colorIndex, value);
		}
	}

	/**
	 * Returns the live count map, which colorize clears and rebuilds in place.
	 */
	public Map<Integer, Integer> getSelectionColors() {
		return selectedGroupToItemCountMap;
	}
}
