/*
 * Manages a cached collection of writable DTOs whose save and delete go to the server through the
 * async dispatcher. The local cache changes only in success callbacks: delete drops the ids from
 * idToItemMap and orderedList and then fires ITEMS_REMOVED, while save adds the returned object.
 * Failures are logged, then go to the caller's handler if one was given, otherwise to a
 * ServerErrorEvent on the bus. Query by document ids is not supported.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.shared.WritableDTO;
import com.selririx.themescape.shared.rpc.DeleteObjects;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.SaveObject;
import com.selririx.themescape.shared.rpc.VoidResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

public class WritableCollection<T extends WritableDTO> extends AbstractCollection<T> {

	private static Logger logger = Logger.getLogger(WritableCollection.class.getName());
	
	@Inject
	public WritableCollection(DispatchAsync dispatcher, EventBus eventBus, Class<T> itemClass) {
		
		super(dispatcher, eventBus, itemClass, 0);
		
	}
	
	@Override
	public void delete(final int[] ids, BaseDisplay display) {
		
		DeleteObjects<T> action = new DeleteObjects<T>(itemType, ids);
		dispatcher.execute(action, new DisplayCallback<VoidResult>(display) {
			
			@Override
			public void onSuccess(VoidResult value) {
				
				ArrayList<T> deleted = new ArrayList<T>();
				// The id set lets the ordered-list pass test each item with one lookup instead of
				// scanning the ids array.
				HashSet<Integer> idset = new HashSet<Integer>();
				
				for (int id : ids) {
					T item = idToItemMap.remove(id);
					idset.add(id);
					deleted.add(item);
				}
				
				// orderedList may be null, and then only the map holds items.
				if (orderedList != null) {
					for (Iterator<T> it = orderedList.iterator(); it.hasNext();) {
						T item = it.next();
						if (idset.contains(item.getId())) {
							it.remove();
						}
					}
				}
				
				// Fired after both the map and the list are updated, so listeners see the final
				// state.
				fireEvent(new ModelChangedEvent<T>(ModelChangedEvent.Action.ITEMS_REMOVED, deleted));
				
			}

			@Override
			public void onFailure(Throwable e) {
				// Delete takes no handler, so every failure goes to the bus.
				logger.log(Level.SEVERE, e.toString(), e);
				eventBus.fireEvent(new ServerErrorEvent(e));
			}
		});				
	}
	
	@Override
	public void save(T item, BaseDisplay display, final QueryHandler<T> handler) {
		
		SaveObject<T> action = new SaveObject<T>(item);
		dispatcher.execute(action, new DisplayCallback<FetchObjectsResult<T>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<T> result) {
				T item = result.getFirst();
				add(item, true);
				if (handler != null) {
					// The handler receives whatever instance the map holds for that id after add,
					// not necessarily the object the server returned.
					item = idToItemMap.get(item.getId());
					handler.onResult(Arrays.asList(item));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				logger.log(Level.SEVERE, e.toString(), e);
				// A handler takes over error reporting; no ServerErrorEvent is fired then.
				if (handler != null) {
					handler.onFailure(e);
				} else {
					eventBus.fireEvent(new ServerErrorEvent(e));
				}
			}
		});		
	}
	
	@Override
	public void queryDocIds(int[] ids, BaseDisplay display, QueryHandler<T> results) {
		throw new UnsupportedOperationException();
	}
	
	

}
