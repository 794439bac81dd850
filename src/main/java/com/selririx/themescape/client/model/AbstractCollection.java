/*
 * Keeps a client-side cache of DTOs keyed by id, optionally capped in size, and fills it through
 * asynchronous dispatch requests. Requests fetch by id, by visible map window, by a
 * caller-supplied action, or all at once. Successful object fetches funnel into addAndFireChange,
 * which inserts through addItem and fires a ModelChangedEvent to handlers on the local
 * HandlerManager. Failures are logged, then raised as ServerErrorEvent on the shared event bus or
 * passed to the caller. The map's insertion order doubles as age for eviction, while an ordered
 * list is built lazily for index access, sorting or a full fetch and is then kept in step by add,
 * remove and replace. A separate current object is tracked with its own change event.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.core.client.Callback;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.DisclosureRange;
import com.selririx.themescape.shared.rpc.FetchObjects;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.QueryAll;
import com.selririx.themescape.shared.rpc.QueryIdsResult;
import com.selririx.themescape.shared.rpc.QueryVisibleIds;
import com.selririx.themescape.shared.rpc.QueryVisibleObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

public abstract  class AbstractCollection<T extends DTO> implements DTOCollection<T> {
	private static Logger logger = Logger.getLogger(AbstractCollection.class.getName());
	/**
	 * Insertion order of this map is the eviction order: the first key is the oldest entry, and
	 * query moves a cache hit to the end to mark it recently used.
	 */
	protected LinkedHashMap<Integer,T> idToItemMap = new LinkedHashMap<Integer,T>();
	/**
	 * Null until initArray, setBackingList or fetchAll creates it; while null, iteration and
	 * ordering fall back to the map's insertion order.
	 */
	protected List<T> orderedList = null;
	protected HandlerManager handlerManager = new HandlerManager(this);
	protected LinkedHashSet<Integer> selectedIds = new LinkedHashSet<Integer>();
	protected T currentObject;
	
	
	/**
	 * Zero means unbounded; any other value caps the map size in addItem and enables the recency
	 * refresh in query.
	 */
	protected int maxCacheSize;
	/**
	 * Set only when a fetchAll request succeeds, after which fetchAll answers from memory without
	 * a server round trip.
	 */
	protected boolean fetched;

	protected final Class<T> itemType;
	protected final EventBus eventBus;
	protected final DispatchAsync dispatcher;
	
	// FIXME - single callback does not allow nested calls
	private static DisplayCallback asyncCallback; 
	
	
	/**
	 * Only stores dependencies; nothing is fetched until one of the query or fetch methods is
	 * called.
	 */
	public AbstractCollection(DispatchAsync dispatcher, EventBus eventBus, 
			Class<T> itemType,int maxCacheSize) {
		
		this.itemType = itemType;
		this.eventBus = eventBus;
		this.dispatcher = dispatcher;
		this.maxCacheSize = maxCacheSize;
		
		
	}
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#getItemType()
	 */
	@Override
	public Class<T> getItemType() {
		return itemType;
	}


	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#isFetched()
	 */
	@Override
	public boolean isFetched() {
		return fetched;		
	}

	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#size()
	 */
	@Override
	public int size() {
		return idToItemMap.size();
	}
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#getById(int)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getById(int id) {
		return idToItemMap.get(id);
	}
	
	/* (non-GWTdoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#getByIndex
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getByIndex(int index) {
		// Builds the ordered list from the map on first use, so the index follows insertion order
		// until sort or positional adds change it; an out-of-range index throws as List.get does.
		initArray();
		return orderedList.get(index);
	}
	
	/* (non-GWTdoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#indexOf
	 */
	@Override
	public int indexOf(T item) {
		initArray();
		return orderedList.indexOf(item);
	}


	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#remove(int)
	 */
	@Override
	public void remove(int id) {
		// Removing from the map first yields the instance needed to drop it from the ordered list;
		// an unknown id changes nothing and fires no event.
		T item = idToItemMap.remove(id);
		if (item != null) {
			if (orderedList != null) {
				orderedList.remove(item);
			}
			fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_REMOVED,
					Arrays.asList(item)));
		}
	}


	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#add(com.selririx.themescape.shared.DTO, int)
	 */
	@Override
	public void add(T item,int position) {
		// Looked up before addItem runs so the event reflects whether the id was present
		// beforehand. Because replace is false here, an id already present leaves the collection
		// unchanged and no event fires; position -1 appends.
		T existing = idToItemMap.get(item.getId());
		if (addItem(item,false,position)) {			
			ArrayList<T> list = new ArrayList<T>();
			list.add(item);
			if (existing == null) {
				fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_ADDED,list));
			}
			else {
				fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_UPDATED,list));				
			}	
		}
	}



	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#add(com.selririx.themescape.shared.DTO, boolean)
	 */
	@Override
	public void add(T item, boolean replace) {		
		// With replace true, an existing id is swapped for the new instance and reported as
		// ITEMS_UPDATED; with replace false, a duplicate id is ignored silently.
		T existing = idToItemMap.get(item.getId());
		if (addItem(item,replace,-1)) {			
			ArrayList<T> list = new ArrayList<T>();
			list.add(item);
			if (existing == null) {
				fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_ADDED,list));
			}
			else {
				fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_UPDATED,list));				
			}			
		}
	}

	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#fireItemsUpdated(int[])
	 */
	@Override
	public void fireItemsUpdated(int[] ids) {
		// Ids are looked up as given, so an id not in the map contributes a null entry; the event
		// fires even for an empty array.
		ArrayList<T> items = new ArrayList<T>();
		for (int id:ids) {
			T existing = idToItemMap.get(id);
			items.add(existing);
		}
		fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_UPDATED,items));
	}
	
	/**
	 * set up for ordering 
	 */
	protected void initArray() {
		if (orderedList == null) {
			// A capped cache evicts only from the map, so the ordered list is expected to exist
			// only for unbounded collections; the assert guards that use.
			assert maxCacheSize == 0 : "Non-proper use of collection";
			orderedList = new ArrayList<T>();
			orderedList.addAll(idToItemMap.values());
		}
	}
	
	/**
	 * Returns true when the map changed (a new id, or an existing id with replace set) and false
	 * for a duplicate without replace, letting callers decide which event, if any, to fire.
	 */
	protected boolean addItem(T item, boolean replace, int position) {				
		T existing = idToItemMap.get(item.getId());
		if (existing == null) {
			if (maxCacheSize != 0 ) {
				// The size check runs before the put, so the map never exceeds maxCacheSize
				// entries. With a limit of 3, a fourth new item evicts the oldest first.
				// Only one entry is evicted per insert.
				if (idToItemMap.size() >= maxCacheSize){ // remove oldest to make room			
					// Keys iterate in insertion order, so the first key is the least recently
					// inserted or refreshed id.
					Integer oldestKet = idToItemMap.keySet().iterator().next();
					idToItemMap.remove(oldestKet);		
				}
			}
			idToItemMap.put(item.getId(),  item);
			if (orderedList != null) {
				if (position != -1) {
					orderedList.add(position,item); 
				}
				else {
					orderedList.add(item); 
				}
			}

			return true;
		}
		else if (replace) {
			idToItemMap.put(item.getId(),  item);
			if (orderedList != null) { // expensive
				// The new instance takes the slot of the one it replaces. DTOs compare by
				// identity, so the slot is found through the instance held in the map.
				int index = orderedList.indexOf(existing);
				assert index != -1;
				orderedList.set(index,item); 
			}

			return true;

		}
		return false; // no change ?
	}


	/**
	 * Items whose id is already cached are skipped rather than replaced, so the event lists only
	 * new items; it still fires after every fetch, possibly with an empty list.
	 */
	protected void addAndFireChange(ArrayList<T> list) {
		logger.fine("Adding " + list.size() + " " + itemType.getName() + " items to collection");

		ArrayList<T> added = new ArrayList<T>();
		for (int i = 0; i < list.size(); i++) {
			T item = list.get(i);			
			if (addItem(item,false,-1)) { // collection doesnt replace - use broadcast
				added.add(item);
			}
		}
		logger.finest("Added " + added + " " + itemType.getName() + " new items");
		fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_ADDED,added));

	}
	
	/* (non-GWTdoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#sort(java.util.Comparator)
	 */
	@Override
	public void sort(Comparator<T> comparator) {
		initArray();
		// Sorts the live list in place, so the reordered event carries the same list object that
		// getBackingList hands out.
		Collections.sort(orderedList,comparator);
		fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_REORDERED,orderedList));
	}
	
	/* (non-GWTdoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#getBackingList()
	 */
	@Override
	public List<T> getBackingList() {
		initArray();
		return orderedList;
	}
	
	@Override
	// fills the given list with the current items and uses it as the ordered list
	public void setBackingList(List list) {
		
		// The list is emptied first, then filled in the current order: from the ordered list if
		// present, otherwise in map insertion order. From then on, adds, replacements, removals
		// and sorts write into the caller's list.
		list.clear();
		if (orderedList != null) {
			list.addAll(orderedList);
		}
		else {
			for (T item:idToItemMap.values()) {
				list.add(item);
			}
		}
		orderedList = list;
	}	
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#iterator()
	 */
	 @SuppressWarnings("unchecked")
	@Override
	public Iterator<T> iterator() {
		// Yields the ordered list's order when one exists, otherwise map insertion order, which
		// query refreshes may have changed.
		if (orderedList != null) {
			return orderedList.iterator();
		}
		else {
			return idToItemMap.values().iterator();
		}
	}

	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#contains(int)
	 */
	@Override
	public boolean contains(int id) {
		return idToItemMap.containsKey(id);
	}

	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#fetch(int[], com.selririx.themescape.client.dispatch.BaseDisplay)
	 */
	@Override
	public void fetch(int[] ids,BaseDisplay display) {
		logger.fine("Fetching " + ids.length + " ids of " + itemType.getName());

		// Fetches the given ids without checking which are already cached; returned items are
		// added, but duplicates of cached ids are not replaced.
		FetchObjects<T> action = new FetchObjects<T>(itemType,ids);

		asyncCallback = 	new DisplayCallback<FetchObjectsResult<T>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<T> value){
				asyncCallback = null; // is it ok, new calls will come asynch?
				logger.fine("Got " + value.getItems().size() + " " + itemType.getName() + " items");
				addAndFireChange(value.getItems());
			}
			
			@Override
			public void onFailure(Throwable e) {
				asyncCallback = null;
				logger.log(Level.SEVERE, "Error fetching "+itemType.getName()+" items " + e.toString(),e);
				eventBus.fireEvent(new ServerErrorEvent(e));
			}
		};
		
		dispatcher.execute(action,asyncCallback);
	}
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#queryVisibleItems(com.selririx.themescape.shared.CoordBox, com.selririx.themescape.shared.DisclosureRange, boolean, com.selririx.themescape.client.dispatch.BaseDisplay, com.selririx.themescape.client.model.QueryHandler)
	 */
	@Override
	public void queryVisibleItems(CoordBox window,DisclosureRange disclosure,
			boolean twoPhaseFetch,BaseDisplay display,QueryHandler<T> results) {
		logger.fine("Querying visible " + itemType.getName());	
		// Two-phase fetch asks the server for ids only and then loads just the ids missing from
		// the cache; the direct path downloads full objects for the whole window.
		if (twoPhaseFetch) { // fetch ids for display
			queryVisibleIds(window,disclosure,display,results);
		}
		else { // fetch objects directly into display
			fetchVisibleObjects(window,disclosure,display,results);
		}

	}

	private void queryVisibleIds(CoordBox viewport,DisclosureRange disclosure,BaseDisplay display,QueryHandler<T> results) {
		logger.fine("Querying visible ids of " + itemType.getName());
		QueryVisibleIds<T> action = new 
				QueryVisibleIds<T>(itemType,viewport,disclosure);

		asyncCallback = 	new DisplayCallback<QueryIdsResult>(display) {

			@Override
			public void onSuccess(QueryIdsResult idresults){
				asyncCallback = null;
				logger.fine("Got " + idresults.getIds().length + " ids of " + itemType.getName());
				// Hands the ids to query, which serves cached items and fetches only the rest, so
				// one display covers both round trips in sequence.
				query(idresults.getIds(),display,results);
			}
			
			
			@Override
			public void onFailure(Throwable e) {
				asyncCallback = null;
				logger.log(Level.SEVERE, "Error querying visible ids of "+itemType.getName(),e);
				eventBus.fireEvent(new ServerErrorEvent(e));
			}
		};
		
		dispatcher.execute(action,asyncCallback);

	}


	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#query(int[], com.selririx.themescape.client.dispatch.BaseDisplay, com.selririx.themescape.client.model.QueryHandler)
	 */
	@Override
	public void query(int[] ids,BaseDisplay display,QueryHandler<T> results) {
		logger.fine("Requested " + ids.length + " items of " +itemType.getName());
		// A linked set keeps first-seen order and drops duplicates, so ids [5, 7, 5, 9] with 5
		// cached give a fetch of [7, 9].
		Set<Integer> missingIds = new LinkedHashSet<Integer>();
		for (int id:ids) { // puts ids in order
			T item = idToItemMap.get(id);
			if (item != null) {				
				// Removing and re-inserting moves the id to the end of the map's order. With order
				// 1, 2, 3 and a limit of 3, querying 1 gives 2, 3, 1, so the next new item evicts
				// 2 instead of 1.
				if (maxCacheSize != 0) { // refresh
					idToItemMap.remove(id);
					idToItemMap.put(id,item);
				}
			}
			else {
				missingIds.add(id);
			}	
		}

		// When every id is cached, the handler is called synchronously before query returns, and
		// no request is sent.
		if (missingIds.isEmpty()) { // all cached

			if (results != null) {
				ArrayList<T> list = new ArrayList<T>();
				// The result follows the requested ids, including repeats, not the map's order.
				for (int id:ids) {
					list.add(idToItemMap.get(id));
				}
				results.onResult(list);

			}

		} 
		else {
			int[] fetchIds = new int[missingIds.size()];

			int index = 0;			
			for (int id:missingIds) {
				fetchIds[index++] = id;
			}
			
			FetchObjects<T> action = new FetchObjects<T>(itemType,fetchIds);
			logger.fine("Fetching " + fetchIds.length + " items of " + itemType.getName());

			asyncCallback = 	new DisplayCallback<FetchObjectsResult<T>>(display) {

				@Override
				public void onSuccess(FetchObjectsResult<T> value) {
					asyncCallback = null;
					logger.fine("Got " + value.getItems().size() + " " + itemType.getName() + " items");
					// The result list is rebuilt from the map in request order after the new items
					// are added; any id absent from the map at that point gives a null entry.
					addAndFireChange(value.getItems());
					if (results != null) {
						ArrayList<T> list = new ArrayList<T>();
						for (int id:ids) {
							list.add(idToItemMap.get(id));
						}
						results.onResult(list);

					}
				}
				
				@Override
				public void onFailure(Throwable e) {
					asyncCallback = null;
					logger.log(Level.SEVERE, "Error fetching "+itemType.getName()+" items " + e.toString(),e);
					eventBus.fireEvent(new ServerErrorEvent(e));
				}
			};

			dispatcher.execute(action,asyncCallback);

		}
	}
	
	private void fetchVisibleObjects(CoordBox window,DisclosureRange disclosure,BaseDisplay display,QueryHandler<T> results) {
		logger.fine("Fetching visible objects of " + itemType.getName());
		QueryVisibleObjects<T> action = new 
				QueryVisibleObjects<T>(itemType,window,disclosure);

		asyncCallback = new DisplayCallback<FetchObjectsResult<T>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<T> value) {
				asyncCallback = null;
				logger.fine("Got " + value.getItems().size() + " visible " + itemType.getName());
				addAndFireChange(value.getItems());
				if (results != null) {
					// The handler receives the server's list as returned, not the cached
					// instances, so for an already cached id it gets the new object while the
					// cache keeps the old one.
					results.onResult(value.getItems());
				}
			}
			
			@Override
			public void onFailure(Throwable e){
				asyncCallback = null;
				logger.log(Level.SEVERE, "Error Fetching visible objects of "+itemType,e);
				eventBus.fireEvent(new ServerErrorEvent(e));			}
		};
		
		dispatcher.execute(action,asyncCallback);

	}
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#fetchAll(com.selririx.themescape.client.dispatch.BaseDisplay, com.google.gwt.core.client.Callback)
	 */
	@Override
	public void fetchAll(BaseDisplay display,
			final Callback<List<T>, Throwable> callback) {
		// After a successful full fetch, the backing list is returned synchronously and no request
		// is sent.
		if (fetched) { // already got all
			if (callback != null) {
				callback.onSuccess(getBackingList());
			}
			return;
		}
		logger.fine("Fetching all objects of " + itemType.getName());

		asyncCallback = new DisplayCallback<FetchObjectsResult<T>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<T> value) {
				asyncCallback = null;
				fetched = true;
				logger.fine("Got all " + value.getItems().size() + itemType.getName());
				// Creating the ordered list before adding makes addItem append each fetched item
				// to it, so the callback receives every cached item with the new ones at the end.
				initArray(); // ensure ordered list exists
				addAndFireChange(value.getItems());
				if (callback != null)
				{
					callback.onSuccess(orderedList);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				asyncCallback = null;
				logger.log(Level.SEVERE, "Error Fetching all objects of " + itemType,e);
				// A supplied callback takes the error in place of the global ServerErrorEvent, so
				// the failure is reported through exactly one path.
				if (callback != null)
				{
					callback.onFailure(e);
				}
				else {
					eventBus.fireEvent(new ServerErrorEvent(e));
				}
			}
		};

		dispatcher.execute(new QueryAll<T>(itemType),asyncCallback);
	}
	
	/**
	 * Events go only to handlers registered through addModelChangedHandler or
	 * addCurrentObjectSetHandler on this collection, not to the shared event bus.
	 */
	public void fireEvent(GwtEvent<?> event) {
		handlerManager.fireEvent(event);
	}
	
    /* (non-Javadoc)
     * @see com.selririx.themescape.client.model.DTOCollection#query(com.selririx.themescape.shared.rpc.MapAction, com.selririx.themescape.client.dispatch.BaseDisplay, com.selririx.themescape.client.model.QueryHandler)
     */
    @Override
	public void query(MapAction<FetchObjectsResult<T>> action, 
    		BaseDisplay display,QueryHandler<T> results) {
		logger.fine("Querying objects of " + itemType.getName());
			
		asyncCallback = new DisplayCallback<FetchObjectsResult<T>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<T> value) {
				asyncCallback = null;
				logger.fine("Got queried " + value.getItems().size() + itemType.getName());
				addAndFireChange(value.getItems());
				if (results != null) {
					results.onResult(value.getItems());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				asyncCallback = null;
				logger.log(Level.SEVERE, "Querying objects of " + itemType,e);
				eventBus.fireEvent(new ServerErrorEvent(e));
			}			
		};

		// The caller chooses the server action; results are cached and forwarded the same way as a
		// visible-objects fetch.
		dispatcher.execute(action,asyncCallback);
    	
    }


	@Override
	public HandlerRegistration addModelChangedHandler(ModelChangedHandler handler) {
		return handlerManager.addHandler(ModelChangedEvent.TYPE,handler);
	}
	
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#addCurrentObjectSetHandler(com.selririx.themescape.client.model.CurrentObjectSetHandler)
	 */
	@Override
	public HandlerRegistration addCurrentObjectSetHandler(CurrentObjectSetHandler<T> handler) {
		return handlerManager.addHandler(CurrentObjectSetEvent.TYPE,handler);
	}

	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#getCurrent()
	 */
	@Override
	public T getCurrent() {
		return currentObject;
	}
	
	@Override
	public void setCurrent(T object) {
		setCurrent(object, true);
	}
	/* (non-Javadoc)
	 * @see com.selririx.themescape.client.model.DTOCollection#setCurrent(com.selririx.themescape.shared.DTO, boolean)
	 */
	@Override
	public void setCurrent(T object,boolean fireChange) {
		// Compared by reference, so setting the same instance again fires nothing, while an equal
		// but distinct instance counts as a change; null clears the current object.
		if (currentObject != object) {
			currentObject = object;
			if (fireChange) {
				fireEvent(new CurrentObjectSetEvent<T>(object));
			}
		}
	}



}
