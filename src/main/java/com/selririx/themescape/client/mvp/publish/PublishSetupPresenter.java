/*
 * Drives a publish-settings dialog for a map entry. onReveal shows the current entry at once, then
 * fetches one from the server and shows it again. The user edits the title and description and
 * moves groups and time slices between published and unpublished tables. Save sends all changes in
 * one batch. Each slice table has its own tree manager, so parent slices can expand to list their
 * children inline. The expansion handlers keep at most one expanded parent per table.
 * moveTimeSlices moves rows and child lists between the two tree managers, and its static fields
 * carry progress across calls while a parent's children are moved piece by piece.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.mvp.common.DtoTablePresenter;
import com.selririx.themescape.client.mvp.timeslices.AutoSlicerFactory;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTreeManager;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.BatchAction;
import com.selririx.themescape.shared.rpc.BatchResult;
import com.selririx.themescape.shared.rpc.FetchObjects;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.SaveObject;
import com.selririx.themescape.shared.rpc.UpdatePublishFlag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Guice's Singleton scope gives one presenter per injector, so the entry and the table state
 * persist between reveals of the dialog.
 */
@Singleton
public class PublishSetupPresenter extends PresenterWidget<PublishSetupDisplay>
{
	private static final Logger logger = Logger.getLogger(PublishSetupPresenter.class.getName());
	/**
	 * Slot used to insert presenters.
	 */
	public static final Object groupsSlot = new Object();
	/**
	 * Slots are matched by object identity, so each slot is its own plain Object.
	 */
	public static final Object slicesSlot = new Object();
	private final UIMessages messages;
	private final DispatchAsync dispatcher;
	/**
	 * Injected under the name "ObjectTimeFormat" and used only to render the created and modified
	 * timestamps.
	 */
	private final DateTimeFormat objectTimeFormat;
	private final PublishItemsPresenter<GroupDTO> groupItemsWidget;
	private final PublishItemsPresenter<TimeSliceDTO> sliceItemsWidget;
	private final BaseDisplay progressDisplay;
	/**
	 * The published and unpublished slice tables get separate layouts, so each has its own tree
	 * manager and its own expansion state.
	 */
	private final PublishSliceColumnLayout publishSliceColumnLayout;
	private final PublishSliceColumnLayout unPublishSliceColumnLayout;
	/**
	 * Starts as an empty DTO so updateUI can run before the first fetch; the fetch result replaces
	 * it.
	 */
	private MapEntryDTO mapEntry = new MapEntryDTO();
    /**
     * Target child count for the destination parent; once the destination holds that many
     * children, the source parent is treated as drained and its rows are cleaned up.
     */
    static int sourceExpandCount = 0;
    /**
     * True when no move out of an expanded parent is in progress; set false on the first such move
     * and reset once a whole parent has been transferred.
     */
    static boolean firstExpand = true;
    static int lastId = -1;
    static int firstId = -1;
    static int parentId =-1;

    /**
     * The children list of the source parent being moved, later removed from the source rows and
     * tree manager in one step.
     */
    static List firstList = new ArrayList<TimeSliceDTO>();
    /**
     * Children of the most recently expanded slice, set by both expansion handlers.
     */
    static List mainList = new ArrayList<TimeSliceDTO>();
	
	@Inject
	public PublishSetupPresenter(final UIMessages messages,Parameters params,
			final PublishSetupDisplay display,
			final AutoSlicerFactory slicerFactory,
			final PublishItemsPresenter<GroupDTO> groupItemsWidget,
			final PublishItemsPresenter<TimeSliceDTO> sliceItemsWidget,
			final DispatchAsync dispatcher, final BaseDisplay progressDisplay,
			PublishGroupColumnLayout groupColumnLayout, @Named("ObjectTimeFormat") DateTimeFormat objectTimeFormat,
			final PublishSliceColumnLayout publishSliceColumnLayout,
			final PublishSliceColumnLayout unPublishSliceColumnLayout
			,EventBus eventBus)
	{
		super(eventBus, display);
		this.messages = messages;
		this.dispatcher = dispatcher;
		this.objectTimeFormat = objectTimeFormat;
		this.groupItemsWidget = groupItemsWidget;
		this.sliceItemsWidget = sliceItemsWidget;
		this.progressDisplay = progressDisplay;
		this.publishSliceColumnLayout = publishSliceColumnLayout;
		this.unPublishSliceColumnLayout = unPublishSliceColumnLayout;
		// Puts the two list presenters into this view's slots, so they are shown together with the
		// dialog.
		addToSlot(groupsSlot, groupItemsWidget);
		addToSlot(slicesSlot, sliceItemsWidget);
		
		groupItemsWidget.getView().publishedListLabel().setText(messages.publishSetupPublishedGroups());
		groupItemsWidget.getView().unpublishedListLabel().setText(messages.publishSetupUnpublishedGroups());
		// Groups have no tree, so one layout serves both of their lists.
		groupItemsWidget.setColumnLayout(groupColumnLayout, groupColumnLayout);
		sliceItemsWidget.setColumnLayout(publishSliceColumnLayout, unPublishSliceColumnLayout);
		sliceItemsWidget.getView().publishedListLabel().setText(messages.publishSetupPublishedSlices());
		sliceItemsWidget.getView().unpublishedListLabel().setText(messages.publishSetupUnpublishedSlices());
		
	}

	@Override
	protected void onBind()
	{
		getView().title().addValueChangeHandler(new ValueChangeHandler<String>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<String> event)
			{
				
				// Save is enabled only for a non-blank title; for example "  " trims to length 0
				// and disables it.
				getView().saveEnabled().setEnabled(event.getValue().trim()
						.length() != 0);

			}
		});

		getView().getSaveButton().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-publish-settings", "saved");
				save();
			}
		});
		
		// The expanded-item value holder fires when a parent in the published table is toggled.
		// The handler collapses any previously expanded parent before expanding the new one, so at
		// most one parent's children sit in the table.
		publishSliceColumnLayout.getTreeManager().getExpandedItem().addValueChangeHandler(new ValueChangeHandler<TimeSliceDTO>()
				{
					@Override
					public void onValueChange(ValueChangeEvent<TimeSliceDTO> event)
					{
							TimeSliceTreeManager publishTreemngr = publishSliceColumnLayout.getTreeManager();

						// Compares by reference with the slice the tree manager has recorded, so a
						// repeated value for the same slice does nothing.
						if(event.getValue() != publishTreemngr.getExpandedTimeSlice())
						{
							if(publishTreemngr.getExpandedTimeSlice() != null)
							{
								publishTreemngr.collapseExpandedItem(sliceItemsWidget.getPubTableWidget().getDataProvider(),true);
								
							}
							
							if(event.getValue() != null)
							{							
								// The fourth flag is true here but false in the unpublished
								// handler; the other flags match.
								publishTreemngr.expandItemById(event.getValue().getId(), sliceItemsWidget.getPubTableWidget().getDataProvider(), true, true, false);
								((CellDisplay)(sliceItemsWidget.getPubTableWidget()).getView()).sort();
								lastId = event.getValue().getId();				
								mainList = publishTreemngr.getChildren(event.getValue());
							}
							
							// Recorded even when the new value is null, so a collapse clears the
							// remembered slice.
							publishTreemngr.setExpandedTimeSlice(event.getValue());
						}
					}
				});
		
		unPublishSliceColumnLayout.getTreeManager().getExpandedItem().addValueChangeHandler(new ValueChangeHandler<TimeSliceDTO>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<TimeSliceDTO> event)
			{
				TimeSliceTreeManager unpublishTreemngr = unPublishSliceColumnLayout.getTreeManager();
				// Same collapse-then-expand sequence as the published handler, but on the
				// unpublished table and its tree manager.
				if(event.getValue() != unpublishTreemngr.getExpandedTimeSlice())
				{
					if(unpublishTreemngr.getExpandedTimeSlice() != null)
					{
						unpublishTreemngr.collapseExpandedItem(sliceItemsWidget.getUnpubTableWidget().getDataProvider(), true);
					}
					if(event.getValue() != null)
					{
						unpublishTreemngr.expandItemById(event.getValue().getId(), sliceItemsWidget.getUnpubTableWidget().getDataProvider(), true, false, false);
						((CellDisplay)(sliceItemsWidget.getUnpubTableWidget()).getView()).sort();
						lastId = event.getValue().getId();
						mainList = unpublishTreemngr.getChildren(event.getValue());
					}
					unpublishTreemngr.setExpandedTimeSlice(event.getValue());
				}
			}
		});
		
		// When the browser's publish button is clicked, move the items from the Source list
		// to the Destination list and resort
		sliceItemsWidget.getView().publishClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				// pub=true makes moveTimeSlices use the unpublished tree manager as source and the
				// published one as destination.
				moveTimeSlices(sliceItemsWidget.getUnpubTableWidget(), sliceItemsWidget.getPubTableWidget(), true);
				
				((CellDisplay)(sliceItemsWidget.getUnpubTableWidget()).getView()).sort();
				((CellDisplay) (sliceItemsWidget.getPubTableWidget()).getView()).sort();
			}
		});
		// When the browser's unpublish button is clicked, move the items from the published list
		// to the unpublished list and resort
		sliceItemsWidget.getView().unpublishClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				moveTimeSlices(sliceItemsWidget.getPubTableWidget(), sliceItemsWidget.getUnpubTableWidget(), false);
				((CellDisplay)(sliceItemsWidget.getUnpubTableWidget()).getView()).sort();
				((CellDisplay)(sliceItemsWidget.getPubTableWidget()).getView()).sort();
			}
		});
		
		// Listen for the groups publish button click and publish any groups selected in the source
		groupItemsWidget.getView().publishClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				// Group moves are left to the list presenter, since groups have no child rows to
				// keep in step.
				groupItemsWidget.publishSelected();
			}
		});
		// Listen for the groups unpublish button click and unpublish any groups selected in the source
		groupItemsWidget.getView().unpublishClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				groupItemsWidget.unpublishSelected();
			}
		});
		
	}

	/**
	 * Moves the source table's selected slices to the destination table. It keeps both tree
	 * managers' child lists in line with the rows. With no expanded parent in the source, selected
	 * rows move with their children. With one expanded, a selected row may be that parent or one
	 * of its visible children. A child moves under a copy of its parent, which the destination
	 * creates or reuses. The source parent is removed once all its children have left.
	 */
	private void moveTimeSlices(DtoTablePresenter<TimeSliceDTO> src, DtoTablePresenter<TimeSliceDTO> dst, boolean pub)
	{
		// Selection models for source and destination presenters
		MultiSelectionModel<TimeSliceDTO> srcSelection = (MultiSelectionModel<TimeSliceDTO>) ((CellDisplay) (src.getView())).getData().getSelectionModel();
		MultiSelectionModel<TimeSliceDTO> dstSelection = (MultiSelectionModel<TimeSliceDTO>) ((CellDisplay) (dst.getView())).getData().getSelectionModel();
		TimeSliceTreeManager srcTreemngr = null;
		TimeSliceTreeManager dstTreemngr = null;
		//select source and destination treemanagers based on publish slices or unpublish slices
		if(pub)
		{
			srcTreemngr = unPublishSliceColumnLayout.getTreeManager();
			dstTreemngr = publishSliceColumnLayout.getTreeManager();
		}
		else
		{
			srcTreemngr = publishSliceColumnLayout.getTreeManager();
			dstTreemngr = unPublishSliceColumnLayout.getTreeManager();
		}
		
		List<TimeSliceDTO> srcData = src.getDataProvider().getList();
		List<TimeSliceDTO> dstData = dst.getDataProvider().getList();
		// The expanded slice is read from the value holder that drives the expansion handlers.
		TimeSliceDTO expandedItem = (TimeSliceDTO) srcTreemngr.getExpandedItem().getValue();
		/* if there is no expanded item, simply remove items from the selection from
		 * source list and add them to the destination list.
		 */
		// Declare an index for rows to be modified
		int row = 0;
		for(TimeSliceDTO item: srcSelection.getSelectedSet())
		{
			if(expandedItem == null)
			{
				// The destination already has this row, so its child list is merged instead of a
				// second row being added. Collapsing first makes findRowById index the unexpanded
				// list.
				if(dstData.contains(item))
				{
					dstTreemngr.collapseExpandedItem(dst.getDataProvider(), true);
					row = dstTreemngr.findRowById(item.getId(), dst.getDataProvider());
					TimeSliceDTO dto = dstData.get(row);
					List<TimeSliceDTO> tempList = dstTreemngr.getChildren(dto);
					// A parent brings over all of its source children; a child appends only
					// itself.
					if(item.getParent() == null)
					{
						tempList.addAll(srcTreemngr.getChildren(item));
					}
					else
					{
						tempList.add(item);
					}
					dstTreemngr.setChildren(dstData.get(row), tempList);
					dstTreemngr.expandItemById(dstData.get(row).getId(), dst.getDataProvider(), true, true, false);				
				}
				else
				{
					// A new destination row; its children are registered with the destination tree
					// manager so it can be expanded there.
					dstData.add(item);
					if(srcTreemngr.getChildren(item) != null)
					{
						dstTreemngr.setChildren(item, srcTreemngr.getChildren(item));
					}
				}
				((CellDisplay)(dst.getView())).sort();			
				((CellDisplay)(src.getView())).sort();
			}
			else
			{

				// On the first move out of an expanded parent, its children and their count are
				// captured. For example, a parent with 3 children sets sourceExpandCount to 3.
				if(firstExpand)
				{
					firstExpand = false;
					firstList = srcTreemngr.getChildren(expandedItem);

					sourceExpandCount = firstList.size();
					firstId = item.getId();
					parentId = (item.getParent()) != null ? item.getParent().getId() : item.getId();
				}
				// check if the destination list contains neither the item nor its parent
				if(!(dstData.contains(item.getParent())) && !dstData.contains(item))
				{
					List<TimeSliceDTO> list = new ArrayList<TimeSliceDTO>();
					dstTreemngr.collapseExpandedItem(dst.getDataProvider(), true);
					// The selected row is the expanded slice itself.
					if(expandedItem.getId() == item.getId())
					{
						dstData.add(expandedItem);
						row = dstTreemngr.findRowById(expandedItem.getId(), dst.getDataProvider());
						list.add(item);
						if(item.getParent() == null)
						{
							firstList = srcTreemngr.getChildren(expandedItem);
							// The destination gets a copy, so its child list is a separate list
							// from firstList, which is then passed to the source tree manager's
							// removeChildren.
							dstTreemngr.setChildren(dstData.get(row), new ArrayList<TimeSliceDTO>(firstList));
							srcData.removeAll(firstList);
							srcTreemngr.removeChildren(item, firstList);
							srcTreemngr.removeParent(item);
							firstExpand = true;
							// Clearing both the value holder and the recorded slice leaves the
							// source table with no expanded parent, and firstExpand is reset for
							// the next move.
							srcTreemngr.getExpandedItem().setValue(null);
							srcTreemngr.setExpandedTimeSlice(null);
						}
						else
						{
							// An expanded slice that has a parent becomes a row whose only child
							// is itself.
							dstTreemngr.setChildren(dstData.get(row), list);
						}
						dstTreemngr.expandItemById(dstData.get(row).getId(), dst.getDataProvider(), true, true, false);
					}
					else if(item.getParent() != null && expandedItem.getId() == item.getParent().getId())
					{
						dstData.add(expandedItem);
						row = dstTreemngr.findRowById(expandedItem.getId(), dst.getDataProvider());
						list.add(item);
						dstTreemngr.setChildren(dstData.get(row), list);
						dstTreemngr.getExpandedItem().setValue(null);
						dstTreemngr.expandItemById(dstData.get(row).getId(), dst.getDataProvider(), true, true, false);
					}
					else if(expandedItem.getId() != item.getId())
					{
						dstData.add(item);
						row = dstTreemngr.findRowById(item.getId(), dst.getDataProvider());
						if(item.getParent() == null && srcTreemngr.getChildren(item) != null)
							dstTreemngr.setChildren(dstData.get(row), srcTreemngr.getChildren(item));

					}
				}
				else
				{

					// The destination already holds the item or its parent, so the new children
					// merge into that row.
					dstTreemngr.collapseExpandedItem(dst.getDataProvider(), true);

					// A different top-level item uses its own destination row; otherwise the
					// expanded parent's row is used.
					if(item.getParent() == null &&  expandedItem.getId() != item.getId())
						row = dstTreemngr.findRowById(item.getId(), dst.getDataProvider());
					else
						row = dstTreemngr.findRowById(expandedItem.getId(), dst.getDataProvider());
					TimeSliceDTO dto = dstData.get(row);
					if(item.getParent() == null &&  expandedItem.getId() != item.getId())
					{
						// The count is the children already in the destination plus those left in
						// the source. With 4 in the destination and 1 left in the source, the
						// target is 5, and appending that child makes tempList reach 5.
						sourceExpandCount = dstTreemngr.getChildren(dto).size()+ srcTreemngr.getChildren(item).size();
						firstList = srcTreemngr.getChildren(item);
					}
					else
					{
						sourceExpandCount = dstTreemngr.getChildren(dto).size()+ srcTreemngr.getChildren(expandedItem).size();
						firstList = srcTreemngr.getChildren(expandedItem);
					}
					List<TimeSliceDTO> tempList = dstTreemngr.getChildren(dto);
					{
						if(item.getParent() == null)
							tempList.addAll(srcTreemngr.getChildren(item));
						else
							tempList.add(item);
						dstTreemngr.setChildren(dstData.get(row), tempList);
					}
					// A match means nothing is left in the source parent, so it is removed from
					// the source table and its tree-manager entries are cleared.
					if(tempList.size() == sourceExpandCount)
					{
						if(item.getParent() == null &&  expandedItem.getId() != item.getId())
							srcData.remove(item);
						else
						{


							// Collapses the drained source parent so the source table does not
							// stay expanded on an empty row.
							srcTreemngr.getExpandedItem().setValue(null);
							srcTreemngr.getChildren(expandedItem).remove(item);
							srcTreemngr.setExpandedTimeSlice(null);

						}
						firstExpand = true;
						if(item.getParent() == null)
						{
							srcData.removeAll(firstList);
							srcTreemngr.removeChildren(item, firstList);
							srcTreemngr.removeParent(item);
						}
					}
					((CellDisplay)(dst.getView())).sort();			
					((CellDisplay)(src.getView())).sort();
					// Re-expands the destination row so the merged children show.
					dstTreemngr.expandItemById(dstData.get(row).getId(), dst.getDataProvider(), true, true, false);

				}
			}
			// remove the item from srcData
			srcData.remove(item);
			//remove item from children modal
			if(item.getParent() != null)
				srcTreemngr.removeChild(item.getParent(), item);
			((CellDisplay)(dst.getView())).sort();			
			((CellDisplay)(src.getView())).sort();
			// Clear current selection on the destination and update with the last iterated item
			dstSelection.clear();
			dstSelection.setSelected(item, true);
		}
		// Finally, clear selection on the source
		srcSelection.clear();
		// refresh pushes the list edits to the displays before the redraw.
		src.getDataProvider().refresh();
		dst.getDataProvider().refresh();
		((CellDisplay) (src.getView())).redraw();
		((CellDisplay) (dst.getView())).redraw();
		
	}
	
	/**
	 * Linear scan returning the index of the first slice with the given id, or -1; for ids [4, 7,
	 * 9], id 7 gives 1.
	 */
	public int findRowById(int id, ListDataProvider<TimeSliceDTO> dataProvider)
	{
		int index=0;
		for(TimeSliceDTO slice:dataProvider.getList())
		{
			if(slice.getId()==id)
				return index;
			else
				index++;
		}
		return -1;
	}


	// Save title, description, groups and slices
	private void save()
	{
		mapEntry.setPublishTitle(getView().title().getValue().toString());
		mapEntry.setPublishDescription(getView().description().getText());
		SaveObject<MapEntryDTO> saveAction = new SaveObject<MapEntryDTO>(mapEntry);
		UpdatePublishFlag<GroupDTO> saveGroups = groupItemsWidget.createSaveAction(GroupDTO.class);
		UpdatePublishFlag<TimeSliceDTO> saveSlices = sliceItemsWidget.createSaveAction(TimeSliceDTO.class);
		// The batch starts from the slice presenter's pending actions. It then adds the group
		// flags, the slice flags and, last, the map entry save.
		ArrayList<MapAction> batchActionList = sliceItemsWidget.getBatchActionList();
		batchActionList.add(saveGroups);
		batchActionList.add(saveSlices);
		batchActionList.add(saveAction);
		BatchAction batch = new BatchAction(batchActionList);
		// Busy state is set before dispatch and cleared in both callbacks, so the view never stays
		// busy after a reply.
		getView().getBusyState().setValue(true);
		dispatcher.execute(batch, new DisplayCallback<BatchResult>(progressDisplay)
		{
			@Override
			public void onFailure(Throwable caught)
			{
				getView().getBusyState().setValue(false);
				logger.log(Level.SEVERE, "Error saving map entry");
				getEventBus().fireEvent(new ServerErrorEvent(caught));
			}

			@Override
			public void onSuccess(BatchResult result)
			{				
				getView().getBusyState().setValue(false);

				// Local published/unpublished state is committed only after the server accepts the
				// batch.
				groupItemsWidget.applyChanges();
				sliceItemsWidget.applyChanges();
				// Collapses both trees and refreshes the fields before the dialog hides.
				updateUI();
				getView().hide();
			}
		});
	}

	@Override
	protected void onUnbind()
	{

	}

	// Load the map entry from the server
	public void onReveal()
	{
		// Shows the cached entry at once, then again when the fetched entry arrives.
		updateUI();
		FetchObjects<MapEntryDTO> action = new FetchObjects<MapEntryDTO>(
				MapEntryDTO.class, 0);
		dispatcher.execute(action,
				new DisplayCallback<FetchObjectsResult<MapEntryDTO>>(
						progressDisplay)
				{
					@Override
					public void onSuccess(FetchObjectsResult<MapEntryDTO> result)
					{					
						// The fetched entry replaces the cached one and is shown.
						mapEntry = result.getFirst();
						updateUI();
					}

					@Override
					public void onFailure(Throwable e)
					{
						logger.log(Level.SEVERE, "Error fetching map entry");
						getEventBus().fireEvent(new ServerErrorEvent(e));
					}
				});
	}

	/**
	 * Update user interface from the current map entry.
	 */
	private void updateUI()
	{
		// Ensure all rows are collapsed before interface update
		publishSliceColumnLayout.getTreeManager().collapseExpandedItem(sliceItemsWidget.getPubTableWidget().getDataProvider(),true);
		// Both tables are collapsed so no child rows remain from an earlier expansion.
		unPublishSliceColumnLayout.getTreeManager().collapseExpandedItem(sliceItemsWidget.getUnpubTableWidget().getDataProvider(),true);
		// Update title, description and statistics
		String title = mapEntry.getPublishTitle();
		String storedTitle = getView().title().getValue();
		String storedDesc = getView().description().getText();
		// A blank server title keeps the text already in the view, or the localized untitled text
		// if the view is empty. For example, server "" with view "Q3" gives "Q3".
		if (title == null || title.trim().length() == 0)
		{
			if (storedTitle.length() == 0)
			{
				title = messages.publishUntitled();
			}
			else
			{
				title = storedTitle;
			}
		}
		getView().title().setValue(title);
		String desc = mapEntry.getPublishDescription();
		// Only null falls back to the stored text; unlike the title, an empty description from the
		// server overwrites it.
		if (desc == null)
		{
			if (storedDesc.length() == 0)
			{
				desc = "";
			}
			else
			{
				desc = storedDesc;
			}
		}
		getView().description().setText(desc);	
		getView().size().setText(messages.exactDocCount(mapEntry.getDocCount()));
		// A timestamp of 0 counts as unset, and the label keeps its previous text.
		if (mapEntry.getCreateTimestamp() != 0)
		{
			getView().created().setText(objectTimeFormat.format(new Date(mapEntry.getCreateTimestamp())));
		}
		if (mapEntry.getModifiedTimestamp() != 0)
		{
			getView().modified().setText(objectTimeFormat.format(new Date(mapEntry.getModifiedTimestamp())));
		}
	}

	public MapEntryDTO getMapEntry()
	{
		return mapEntry;
	}

	/**
	 * Replaces the cached entry without refreshing the view; the fields change on the next
	 * updateUI.
	 */
	public void setMapEntry(MapEntryDTO mapEntry)
	{
		this.mapEntry = mapEntry;
	}
}
