/*
 * Splits one collection of publishable items across two tables, unpublished and published, lets
 * the user move selected rows between them, and turns each row whose table disagrees with its
 * published flag into a change. applyChanges writes those changes into the local DTOs and fires
 * one update. createSaveAction builds an UpdatePublishFlag action and, for time slices, a batch of
 * SaveObject actions for parent slices. A time slice can be split into generated child slices with
 * negative ids, and a parent appears in one or both tables depending on how many of its children
 * are listed in its published-children ids. updateItems rebuilds both lists from the collection:
 * after the first fetch, on reveal, and deferred after each model change.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.ModelChangedEvent;
import com.selririx.themescape.client.model.ModelChangedHandler;
import com.selririx.themescape.client.mvp.common.DtoTablePresenter;
import com.selririx.themescape.client.mvp.timeslices.AutoSlicerFactory;
import com.selririx.themescape.client.mvp.timeslices.ChildIdGenerator;
import com.selririx.themescape.client.mvp.timeslices.DateRangeSlicer;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTreeManager;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.PublishableDTO;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRange;
import com.selririx.themescape.shared.rpc.QueryDocCountForDateRangeResult;
import com.selririx.themescape.shared.rpc.SaveObject;
import com.selririx.themescape.shared.rpc.UpdatePublishFlag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * The two tables' data-provider lists hold the user's pending choice; an item's flag only changes
 * when applyChanges or a saved action runs, so the gap between list and flag is what both of those
 * read.
 */
public class PublishItemsPresenter<T extends PublishableDTO> extends 
		PresenterWidget<PublishItemsDisplay> {
	private static final Logger logger = Logger.getLogger(PublishItemsPresenter.class.getName());
	
	/**
	 * Slot keys for the two table widgets; they match by identity, so only these exact instances
	 * address the slots.
	 */
	public static final Object unpublishedSlot = new Object();
	public static final Object publishedSlot = new Object();

	/**
	 * Read by updateItems to fill the tables; applyChanges sets flags on its DTOs and fires the
	 * update through it.
	 */
	private final DTOCollection<T> items;
	private final DtoTablePresenter<T> unpubTableWidget;
	private final DtoTablePresenter<T> pubTableWidget;
	/**
	 * Attached to the tables in onBind; whether each set is empty decides if the matching move
	 * control is enabled.
	 */
	private final MultiSelectionModel<T> pubSelectionModel = new MultiSelectionModel<T>();
	private final MultiSelectionModel<T> unpubSelectionModel = new MultiSelectionModel<T>();
	private MapEntryDTO mapEntry = new MapEntryDTO();
	/**
	 * Used both ways: getCompoundId builds a child key from a parent id and a 1-based position,
	 * and getParentId / getChildId recover the parent id and position from a positive key, which
	 * is why child ids are negated before these calls.
	 */
	private ChildIdGenerator idgen; 
    private final AutoSlicerFactory slicerFactory;
    private final DispatchAsync dispatcher;
    private final EventBus eventBus;
    /**
     * Filled by createSaveAction for time slices with one SaveObject per affected parent, and
     * cleared at the start of each such call.
     */
    private ArrayList<MapAction> batchActionList = new ArrayList<MapAction>();

	@Inject
	public PublishItemsPresenter(PublishItemsDisplay display,
			DtoTablePresenter<T> unpubTableWidget,
			DtoTablePresenter<T> pubTableWidget, 
			DTOCollection<T> items,
			PublishSetupDisplay publishDisplay,
			AutoSlicerFactory slicerFactory,
			EventBus eventBus, DispatchAsync dispatcher, ChildIdGenerator idgen) {
		super(eventBus, display);
		this.unpubTableWidget = unpubTableWidget;
		this.pubTableWidget = pubTableWidget;
		this.items = items;
		this.idgen = idgen;
		this.dispatcher = dispatcher;
		this.eventBus = eventBus;
		this.slicerFactory = slicerFactory;

		// Places each table presenter in its slot so the view renders them inside this widget.
		addToSlot(unpublishedSlot, unpubTableWidget);
		addToSlot(publishedSlot, pubTableWidget);
	}
	
	public DtoTablePresenter<T> getUnpubTableWidget(){
		return unpubTableWidget;
	}
	
	public DtoTablePresenter<T> getPubTableWidget(){
		return pubTableWidget;
	}
	
	public MultiSelectionModel<T> getPubSelectionModel(){
		return pubSelectionModel;
	}
	
	public MultiSelectionModel<T> getUnPubSelectionModel(){
		return unpubSelectionModel;
	}
	
	/**
	 * Published layout comes first. For time slices both layouts must be PublishSliceColumnLayout,
	 * since several methods cast to it to reach the tree manager.
	 */
	public void setColumnLayout(GridColumnLayout<T> publishLayout, GridColumnLayout<T> unPublishLayout) {
		unpubTableWidget.setColumnLayout(unPublishLayout);
		pubTableWidget.setColumnLayout(publishLayout);
	}
	
	/**
	 * Moves rows only between lists; flags stay unchanged until applyChanges or a save. The
	 * published selection is cleared on every pass, so after the loop only the last moved item (in
	 * the selected set's iteration order) stays selected there.
	 */
	public void publishSelected() {
		for (T item : unpubSelectionModel.getSelectedSet()) {
			unpubTableWidget.getDataProvider().getList().remove(item);
			pubTableWidget.getDataProvider().getList().add(item);
			pubSelectionModel.clear();			
			pubSelectionModel.setSelected(item, true);			
		}
		// Sorts once after all moves so appended rows take their sorted place.
		pubTableWidget.getView().sort();
 		unpubSelectionModel.clear();
		refreshTables();
	}
	
	/**
	 * Mirror of publishSelected, moving selected published rows back to the unpublished list.
	 */
	public void unpublishSelected() {
		for (T item : pubSelectionModel.getSelectedSet()) {
			pubTableWidget.getDataProvider().getList().remove(item);
			unpubTableWidget.getDataProvider().getList().add(item);
			unpubSelectionModel.clear();	
			unpubSelectionModel.setSelected(item, true);			
		}
		unpubTableWidget.getView().sort();
		pubSelectionModel.clear();
		refreshTables();
	}

	@Override
	protected void onBind() {
		unpubSelectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				// Enables the publish control only while at least one unpublished row is selected.
				getView().publishEnabled().setEnabled(!unpubSelectionModel.getSelectedSet().isEmpty());
			}
		});
		
		pubSelectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				getView().unpublishEnabled().setEnabled(!pubSelectionModel.getSelectedSet().isEmpty());
			}
		});
		
		// Binds the selection models to the table views, without which the change handlers above
		// never fire.
		unpubTableWidget.getView().getData().setSelectionModel(unpubSelectionModel);
		pubTableWidget.getView().getData().setSelectionModel(pubSelectionModel);
		
		// The rebuild is deferred so it runs after the collection's change notification finishes
		// instead of inside it.
		items.addModelChangedHandler(new ModelChangedHandler<T>() {

			@Override
			public void onModelChanged(ModelChangedEvent<T> event) {
				Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {					
					@Override
					public void execute() {
						updateItems();
					}
				});
			}
		});
		
		// The first fetch is also deferred. Failure is reported as a ServerErrorEvent; success
		// fills the tables.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {					
			@Override
			public void execute() {
				items.fetchAll((BaseDisplay) getView(), new Callback<List<T>, Throwable>() {

					@Override
					public void onFailure(Throwable reason) {
						getEventBus().fireEvent(new ServerErrorEvent(reason));					
					}

					@Override
					public void onSuccess(List<T> result) {
						updateItems();
					}
				});
			}
		});
		
	}
	
	/**
	 * Compares table placement with flags and applies the difference locally. For time slices,
	 * changed children are grouped by parent and folded into each parent's published-children keys
	 * before flags are set. Every touched id goes once into ids, which is sent in a single
	 * fireItemsUpdated call.
	 */
	public void applyChanges() {		
		ArrayList<Integer> pubIds = getChangedIds(true);
				
		ArrayList<Integer> unpubIds = getChangedIds(false);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		// Only time-slice collections have child slices, so child-level changes are gathered just
		// in that case.
		if(items.getItemType() == TimeSliceDTO.class) {
			
			ArrayList<Integer> pubChildIds = getChangedIdsTS(true);
			ArrayList<Integer> unPubChildIds = getChangedIdsTS(false);


			Map pubParentIdMap = new HashMap();
			Map unPubParentIdMap = new HashMap();
			
			// Child ids are negative here, so each is negated to the positive key before
			// getParentId. The map keeps the negative ids, e.g. parent P -> [-K1, -K2].
			for(int i = 0; i < pubChildIds.size(); i++) {
				int parentId = idgen.getParentId(-pubChildIds.get(i));
				
				if(pubParentIdMap.containsKey(parentId)) {
					((ArrayList<Integer>)pubParentIdMap.get(parentId)).add(pubChildIds.get(i));
				} else {
					ArrayList<Integer> childList = new ArrayList<Integer>();
					childList.add(pubChildIds.get(i));
					pubParentIdMap.put(parentId, childList);
				}
			}
			
			for(int i = 0; i < unPubChildIds.size(); i++) {
				int parentId = idgen.getParentId(-unPubChildIds.get(i));
				
				if(unPubParentIdMap.containsKey(parentId)) {
					((ArrayList<Integer>)unPubParentIdMap.get(parentId)).add(unPubChildIds.get(i));
				} else {
					ArrayList<Integer> childList = new ArrayList<Integer>();
					childList.add(unPubChildIds.get(i));
					unPubParentIdMap.put(parentId, childList);
				}
			}
			
			for(Object parentKey : pubParentIdMap.keySet()) {
				Integer parentId = (Integer) parentKey;
				TimeSliceDTO parentDTO = (TimeSliceDTO) items.getById((int)parentId);
				ArrayList<Integer> childList = (ArrayList<Integer>) pubParentIdMap.get(parentKey);
				
				int[] previouslyPublishedChildren;
				
				try {
					// A NullPointerException from this call falls back to an empty array.
					previouslyPublishedChildren = parentDTO.getPublishedChildrenIds();
				} catch(NullPointerException npe) {
					previouslyPublishedChildren = new int[0];
				}
					
				ArrayList<Integer> newListPublishedChildren = new ArrayList<Integer>();
				
				for(int i = 0; i < previouslyPublishedChildren.length; i++) {
					newListPublishedChildren.add(previouslyPublishedChildren[i]);
				}
				
				for(Integer childId : childList) {
					// Stored keys are positive while the mapped child ids are negative, so each is
					// negated: -K is stored as K.
					newListPublishedChildren.add(-childId);
				}

				
				parentDTO.setPublishedChildrenIds(getArrayFromList(newListPublishedChildren));
				
				// Each parent is listed once, even if it also has children in the unpublish map.
				if(!ids.contains(parentId)) {
					ids.add(parentId);
				}
			}
			
			for(Object parentKey : unPubParentIdMap.keySet()) {
				Integer parentId = (Integer) parentKey;
				TimeSliceDTO parentDTO = (TimeSliceDTO) items.getById((int)parentId);
				ArrayList<Integer> childList = (ArrayList<Integer>) unPubParentIdMap.get(parentKey);
				
				int[] previouslyPublishedChildren;
				
				try {
					previouslyPublishedChildren = parentDTO.getPublishedChildrenIds();
				} catch(NullPointerException npe) {
					previouslyPublishedChildren = new int[0];
				}
				
				ArrayList<Integer> newListPublishedChildren = new ArrayList<Integer>();
				
				for(int i = 0; i < previouslyPublishedChildren.length; i++) {
					newListPublishedChildren.add(previouslyPublishedChildren[i]);
				}				
										
				for(Integer childId : childList) {
					if(newListPublishedChildren.contains(-childId)){
						// Boxing to Integer makes this remove by value; remove with a bare int
						// would remove by index.
						newListPublishedChildren.remove(new Integer(-childId));
					}
				}
								
				parentDTO.setPublishedChildrenIds(getArrayFromList(newListPublishedChildren));
				
				if(!ids.contains(parentId)) {
					ids.add(parentId);
				}
			}
		}
		
		
		int index = 0;
		// Top-level items: set the flag to match the table the row now sits in.
		for (int id : pubIds) {
			T item = items.getById(id);
			item.setPublished(true);
			if(!ids.contains(id)) {
				ids.add(id);
			}
		}

		for (int id : unpubIds) {
			T item = items.getById(id);
			item.setPublished(false);
			if(!ids.contains(id)) {
				ids.add(id);
			}
		}
		
		// One notification for every parent, child-bearing parent and top-level item touched
		// above.
		items.fireItemsUpdated(getArrayFromList(ids));
	}

	
	/**
	 * Returns ids of rows in the chosen table whose flag differs from that table. Non-time-slice
	 * rows always count. A time-slice parent in the published table always counts, even if only
	 * some children are published. In the unpublished table it counts only when the tree shows as
	 * many children as idgen reports and the parent is absent from the published list. For
	 * example, 4 generated children all shown unpublished counts; 3 of 4 shown does not, since the
	 * parent stays partly published.
	 */
	public ArrayList<Integer> getChangedIds(boolean published) {
		ArrayList<Integer> ids = new ArrayList<Integer>();

		DtoTablePresenter<T> tableWidget = published ? pubTableWidget : unpubTableWidget;
		DtoTablePresenter<T> otherTableWidget = published ? unpubTableWidget : pubTableWidget;

		for (final T item : tableWidget.getDataProvider().getList()) {

			if (published != item.isPublished()) {
			
				if(item.getClass() == TimeSliceDTO.class) {
					TimeSliceTreeManager listTree = ((PublishSliceColumnLayout)tableWidget.getView().getColumnLayout()).getTreeManager();
					// Treated as 0 when idgen returns null for this slice.
					int childIdSize = idgen.getChildIds((TimeSliceDTO)item) != null ? idgen.getChildIds((TimeSliceDTO)item).length : 0;
					int currentChildren = listTree.getChildren((TimeSliceDTO)item).size();
				
					if(published) {
						ids.add(item.getId());
						logger.log(Level.FINE, "Added to Changed TimeSlice Parent Ids="+item.getId());
					} else {
						if(currentChildren == childIdSize && !otherTableWidget.getDataProvider().getList().contains(item)) {
							ids.add(item.getId());
							logger.log(Level.FINE, "Added to Changed TimeSlice Parent Ids="+item.getId());

						} 
					}
				} else {
					ids.add(item.getId());
					logger.log(Level.FINE, "Added to Changed GROUP Ids = "+item.getId() );

				}
			}
		}
		logger.log(Level.FINE, "NEED TO SET THESE PARENTS IDS for published = "+ published + " ids: "+ids.toString() );
		
		return ids;
	}
	
	/**
	 * Casts every row to TimeSliceDTO, so it is only valid for time-slice tables. For each row it
	 * walks that table's tree children and returns the ids (negative) of those whose flag differs
	 * from the chosen side; rows with a null children list are skipped.
	 */
	public ArrayList<Integer> getChangedIdsTS(boolean published) {
		DtoTablePresenter<T> tableWidget = published ? pubTableWidget : unpubTableWidget;
		TimeSliceTreeManager listTree = ((PublishSliceColumnLayout)tableWidget.getView().getColumnLayout()).getTreeManager();

		ArrayList<Integer> ids = new ArrayList<Integer>();

		for (final T item : tableWidget.getDataProvider().getList()) {
			TimeSliceDTO itemDTO = (TimeSliceDTO)item;
			List<TimeSliceDTO> idsOfChangedChildren = listTree.getChildren(itemDTO);
			
			if(idsOfChangedChildren != null) {
				for(int i = 0;  i < idsOfChangedChildren.size(); i++) {
					if(idsOfChangedChildren.get(i).isPublished() != published) {
						ids.add(idsOfChangedChildren.get(i).getId());
						logger.log(Level.FINE, "Added to Changed TS Ids = "+idsOfChangedChildren.get(i).getId() +" --> "+ idgen.getChildId(-idsOfChangedChildren.get(i).getId()) );

					}
				}
			}
		}
		
		return ids;		
	}
	
	/**
	 * For time slices, the parents affected by child changes are saved in full as batch SaveObject
	 * actions. The returned UpdatePublishFlag then carries only the changed parents not already
	 * saved there, so callers must send getBatchActionList too. Other types just get the changed
	 * ids from both tables.
	 */
	public UpdatePublishFlag<T> createSaveAction(Class<T> type) {
		if(type == TimeSliceDTO.class) {
			clearBatchActionList();
			
			TimeSliceTreeManager listTree1 = ((PublishSliceColumnLayout)pubTableWidget.getView().getColumnLayout()).getTreeManager();
			TimeSliceTreeManager listTree2 = ((PublishSliceColumnLayout)unpubTableWidget.getView().getColumnLayout()).getTreeManager();

			// Collapses both tables' expanded items before their lists are read by the
			// change-detection calls below.
			listTree1.collapseExpandedItem((ListDataProvider<TimeSliceDTO>) pubTableWidget.getDataProvider(), true);
			listTree2.collapseExpandedItem((ListDataProvider<TimeSliceDTO>) unpubTableWidget.getDataProvider(), true);

			ArrayList<Integer> publishedIds = getChangedIdsTS(true);
			ArrayList<Integer> unPublishedIds = getChangedIdsTS(false);
			ArrayList<Integer> parentsPublishedIds = getChangedIds(true);
			ArrayList<Integer> parentsUnPublishedIds = getChangedIds(false);
			
			Map pubParentIdMap = new HashMap();
			Map unpubParentIdMap = new HashMap();

			List<Integer> idsToProcess = new ArrayList<Integer>();
			
			for(int i = 0; i < publishedIds.size(); i++) {	
				logger.log(Level.FINE, "changed child="+publishedIds.get(i)+" : child="+idgen.getChildId(-publishedIds.get(i))+" : parent"+idgen.getParentId(-publishedIds.get(i)));
				
				int parentId = idgen.getParentId(-publishedIds.get(i));
				
				if(pubParentIdMap.containsKey(parentId)) {
					((ArrayList<Integer>)pubParentIdMap.get(parentId)).add(-publishedIds.get(i));
				} else {
					ArrayList<Integer> childList = new ArrayList<Integer>();
					childList.add(-publishedIds.get(i));
					pubParentIdMap.put(parentId, childList);
					
					// A parent enters idsToProcess only when its map entry is first made. The
					// contains check stops a second entry when the same parent has changes in both
					// maps.
					if(!idsToProcess.contains(parentId)) {
						idsToProcess.add(parentId);
					}
				}
			}
			 for(int i = 0; i < unPublishedIds.size(); i++) {	
				logger.log(Level.FINE, "changed child="+unPublishedIds.get(i)+" : child="+idgen.getChildId(-unPublishedIds.get(i))+" : parent"+idgen.getParentId(-unPublishedIds.get(i)));
				
				int parentId = idgen.getParentId(-unPublishedIds.get(i));
				if(unpubParentIdMap.containsKey(parentId)) {
					((ArrayList<Integer>)unpubParentIdMap.get(parentId)).add(-unPublishedIds.get(i));
				} else {
					ArrayList<Integer> childList = new ArrayList<Integer>();
					childList.add(-unPublishedIds.get(i));
					unpubParentIdMap.put(parentId, childList);
					
					if(!idsToProcess.contains(parentId)) {
						idsToProcess.add(parentId);
					}
				}	
			}
			
			logger.log(Level.INFO, "NEED TO SET THESE PARENTS PARENT MAP ="+pubParentIdMap.toString() +" unpub :"+unpubParentIdMap.toString());

			
			for(Object parentId : idsToProcess) {
				TimeSliceDTO parentDTO = (TimeSliceDTO) items.getById((int)parentId);
				// Builds a new DTO copying the parent's fields rather than sending the
				// collection's instance, with merged child keys and a fresh modified time.
				int[] newPublishedChildren = adjustPublishedChildrenDTO(parentDTO, pubParentIdMap, unpubParentIdMap);
				
				TimeSliceDTO savedDTO = new TimeSliceDTO();
				
				savedDTO.setId(parentDTO.getId());
				savedDTO.setDateRange(parentDTO.getDateRange());
				savedDTO.setIntervalMonths(parentDTO.getIntervalMonths());
				savedDTO.setSpanMonths(parentDTO.getSpanMonths());
				savedDTO.setCreateTimestamp(parentDTO.getCreateTimestamp());
				
				// A parent in the published list is saved as published, one in the unpublished
				// list as unpublished, and otherwise keeps its current flag.
				boolean newValuePublished = parentsPublishedIds.contains(parentDTO.getId()) ? true : ( parentsUnPublishedIds.contains(parentDTO.getId()) ? false : parentDTO.isPublished());
				ArrayList<Integer> changedList = (parentsPublishedIds.contains(parentDTO.getId()) ? parentsPublishedIds : (parentsUnPublishedIds.contains(parentDTO.getId()) ? parentsUnPublishedIds : null));
				if(changedList != null && changedList.contains(parentDTO.getId())) {
					// Removes the parent by value from whichever list held it, so it is not also
					// in the returned action.
					changedList.remove(new Integer(parentDTO.getId()));
				}
				
				savedDTO.setPublished(newValuePublished);
				savedDTO.setDocCount(parentDTO.getDocCount());
				savedDTO.setName(parentDTO.getName());
				Date currentTime = new Date();
				savedDTO.setModifiedTimestamp(currentTime.getTime());
				
				savedDTO.setPublishedChildrenIds(newPublishedChildren);
								
				SaveObject<TimeSliceDTO> action = new SaveObject<TimeSliceDTO>(savedDTO);
				addToBatchActionList(action);
			}
			// These lists are what remains after the loop removed each parent that was saved in
			// the batch.
			return new UpdatePublishFlag<T>(type, parentsPublishedIds, parentsUnPublishedIds);

		}
		
		return new UpdatePublishFlag<T>(type, getChangedIds(true), getChangedIds(false));
	}
	
	/**
	 * Merges changes into a parent's stored keys: published keys are appended if absent,
	 * unpublished keys removed. For example, stored [A, B] with published [C] and unpublished [A]
	 * gives [B, C]. Either map may lack the parent, giving null, which is skipped.
	 */
	private int[] adjustPublishedChildrenDTO(TimeSliceDTO parentDTO, Map pubParentIdMap, Map unpubParentIdMap) {
		ArrayList<Integer> pubIds = (ArrayList<Integer>)pubParentIdMap.get(parentDTO.getId());
		ArrayList<Integer> unpubIds = (ArrayList<Integer>)unpubParentIdMap.get(parentDTO.getId());
		
		int[] previouslyPublishedChildren;
			
		try {
			previouslyPublishedChildren = parentDTO.getPublishedChildrenIds();
		} catch(NullPointerException npe) {
			previouslyPublishedChildren = new int[0];
		}
		
		ArrayList<Integer> newListPublishedChildren = new ArrayList<Integer>();
		
		for(int i = 0; i < previouslyPublishedChildren.length; i++) {
			newListPublishedChildren.add(previouslyPublishedChildren[i]);
		}
		if(pubIds != null) {
			for(Integer childId : pubIds) {
				if(!newListPublishedChildren.contains(childId)) {
					newListPublishedChildren.add(childId);
				}		
			}
		}
		
		if(unpubIds != null) {
			for(Integer childId : unpubIds) {
				if(newListPublishedChildren.contains(childId)) {
					newListPublishedChildren.remove(new Integer(childId));
				}		
			}
		}
		
		
		return getArrayFromList(newListPublishedChildren);
	}
	
	/**
	 * Rebuilds both lists from flags alone, so unapplied moves are dropped. A time slice with
	 * generated children can be placed in both tables. For example, a parent with 12 children, 5
	 * of them published, whether its own flag is true or false, lands in both lists, with 5
	 * children under the published tree and 7 under the unpublished one.
	 */
	private void updateItems() {
		unpubTableWidget.getDataProvider().getList().clear();
		pubTableWidget.getDataProvider().getList().clear();

		for (T item : items) {		
			if(item.getClass().equals(GroupDTO.class)) {					
				GroupDTO groupDTO = (GroupDTO)item;
				// Group items flagged as parents are never listed.
				if (groupDTO.isIsParent()) continue;
			}
			
			// Skips ids of zero or below; negative ids belong to generated child slices, which are
			// shown through their parent's tree instead.
			if(item.getId() == 0 || item.getId() < 0) continue;
			
			if (!item.isPublished()) {
				unpubTableWidget.getDataProvider().getList().add(item);

				// An unpublished parent stays in the unpublished list even when every child is
				// published; it joins the published list too when any child is.
				if(item.getClass().equals(TimeSliceDTO.class)) {
					TimeSliceDTO childDTO = (TimeSliceDTO)item;
					if(idgen.getChildIds(childDTO) != null) {
						if(childDTO.getPublishedChildrenIds().length < (idgen.getChildIds(childDTO) != null ? idgen.getChildIds(childDTO).length : 0)) {
							updateChildren(unpubTableWidget, (TimeSliceDTO) item, false);
						} 
						
						if(childDTO.getPublishedChildrenIds().length > 0) {					
							pubTableWidget.getDataProvider().getList().add(item);
							updateChildren(pubTableWidget, (TimeSliceDTO) item, true);
						}
					}
					
				}
				
			} else {
				//item is completely published
				pubTableWidget.getDataProvider().getList().add(item);

				if(item.getClass().equals(TimeSliceDTO.class)) {
					TimeSliceDTO childDTO = (TimeSliceDTO)item;

					if(idgen.getChildIds(childDTO) != null) {
						if(childDTO.getPublishedChildrenIds().length > 0) {
							updateChildren(pubTableWidget, (TimeSliceDTO) item, true);
						} 
						
						if(childDTO.getPublishedChildrenIds().length < (idgen.getChildIds(childDTO) != null ? idgen.getChildIds(childDTO).length : 0)) {
							unpubTableWidget.getDataProvider().getList().add(item);
							updateChildren(unpubTableWidget, (TimeSliceDTO) item, false);

						} 
					}
				}
			}
		}
		
		refreshTables();
	}
	
	/**
	 * Linear scan returning the position of the first slice with this id, or -1 when none matches.
	 */
	public int findRowById(int id, List<TimeSliceDTO> dataProvider) {
      int index = 0;
      for(TimeSliceDTO slice : dataProvider) {
          if(slice.getId() == id) {
              return index;
          }
          index++;
      }
      return -1;
    }
	
	/**
	 * Refreshes both providers before redrawing; the views are cast to CellDisplay to force a
	 * redraw.
	 */
	private void refreshTables() {
		unpubTableWidget.getDataProvider().refresh();
		pubTableWidget.getDataProvider().refresh();
		((CellDisplay)unpubTableWidget.getView()).redraw();
		((CellDisplay)pubTableWidget.getView()).redraw();
	}

	@Override
	protected void onUnbind() {
	}

	/**
	 * Clearing selections and rebuilding on each reveal drops any moves not yet applied or saved.
	 */
	@Override
	public void onReveal() {
		pubSelectionModel.clear();
		unpubSelectionModel.clear();
		updateItems();
	}

	/**
	 * The first parameter shadows the field of the same name and may be either table. Regenerates
	 * the parent's child slices from its interval and span, keeps those on the requested side, and
	 * hands them to that table's tree manager. Document counts then load asynchronously.
	 */
	public void updateChildren(final DtoTablePresenter<T> unpubTableWidget, TimeSliceDTO item, boolean published) {	
		TimeSliceTreeManager treemngr = ((PublishSliceColumnLayout)unpubTableWidget.getView().getColumnLayout()).getTreeManager();		
		
		// Skipped only when no children are published and idgen reports no children, e.g. 0
		// published of 0 total.
		if(item.getPublishedChildrenIds().length > 0 || item.getPublishedChildrenIds().length < (idgen.getChildIds(item) != null ? idgen.getChildIds(item).length : 0)) {
			DateRangeSlicer slicer = slicerFactory.create(item.getIntervalMonths(), item.getSpanMonths());
			Map<String, DateRange> subranges = slicer.slice(item.getDateRange());
			int[] publishedChildren = item.getPublishedChildrenIds();
			LinkedList<Integer> publishedCompositeKeys = new LinkedList<Integer>();
			for (int i = 0; i < publishedChildren.length; i++) {
				publishedCompositeKeys.addLast(publishedChildren[i]);
			}

			// 1-based position counter, folded with the parent id into each child's compound key.
			short id = 1;
			final List<TimeSliceDTO> slices = new ArrayList<TimeSliceDTO>();
			for (Map.Entry<String, DateRange> entry : subranges.entrySet()) {
				TimeSliceDTO slice = new TimeSliceDTO();			
				DateRange range = entry.getValue();
				slice.setRangeId(-range.packDateless());
				// child slices carry the negated compound id of parent and position
				int childId = -idgen.getCompoundId((short)item.getId(), id++);
				slice.setId(childId);
				slice.setName(entry.getKey());
				slice.setParent(item);	
				// -1 marks a count not yet loaded; the query response below replaces it.
				slice.setDocCount(-1);
				slice.setDateRange(range);

				// A key already in the parent's published-children list marks the slice published;
				// a parent with id 0 makes every slice published.
				if(!publishedCompositeKeys.contains(-slice.getId()) && item.getId() != 0) {
					slice.setPublished(false);
				} else {
					slice.setPublished(true);
				}

				if (published) {
					if (slice.isPublished()) {
						slices.add(slice);
					}
				} else {
					if (!slice.isPublished()) {
						slices.add(slice);
					}
				}

			}


			treemngr.setChildren(item, slices);

			// Queries counts for every subrange, not just the kept slices. Values come from the
			// same map as the positions, in the same iteration order, so counts[p - 1] belongs to
			// position p.
			DateRange[] ranges = new DateRange[subranges.size()];
			subranges.values().toArray(ranges);
			dispatcher.execute(new QueryDocCountForDateRange(ranges), new AsyncCallback<QueryDocCountForDateRangeResult>() {
				public void onFailure(Throwable caught) {
					eventBus.fireEvent(new ServerErrorEvent(caught));
				}
				public void onSuccess(QueryDocCountForDateRangeResult result) {
					int[] counts = result.getCounts();

					for(int i = 0; i < slices.size(); i++) {
						// Recovers the 1-based position from the positive key, so position 1 reads
						// counts[0].
						int childIdFromKey = idgen.getChildId(-slices.get(i).getId());
						slices.get(i).setDocCount(counts[childIdFromKey-1]);
					}
					// Refreshes the table passed in once the counts have been filled.
					unpubTableWidget.getDataProvider().refresh();
				}
            });
		}
		
		// Refreshes at once so the new tree children show, with -1 counts, before the query
		// returns.
		unpubTableWidget.getDataProvider().refresh();

	}
	
	/**
	 * Unboxes into a new array of the same size and order.
	 */
	private int[] getArrayFromList(ArrayList<Integer> list) {
		
		int[] arrayList = new int[list.size()];
		
		for(int i = 0; i < list.size(); i++) {
			arrayList[i] = list.get(i);
		}
		return arrayList;
	}
	
	private ArrayList<Integer> getListFromArray(int[] array) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		for(int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	/**
	 * Returns the live list, not a copy, so later createSaveAction calls clear and refill what
	 * callers hold.
	 */
	public ArrayList<MapAction> getBatchActionList() {
		return this.batchActionList;
	}
	
	public void addToBatchActionList(MapAction action){
		this.batchActionList.add(action);
	}
	
	public void clearBatchActionList(){
		this.batchActionList.clear();
	}
	
	/**
	 * Replaces the reference; the next time-slice createSaveAction clears and fills this passed
	 * list.
	 */
	public void setBatchActionList(ArrayList<MapAction> batchActionList) {
		this.batchActionList = batchActionList;
	}
}
