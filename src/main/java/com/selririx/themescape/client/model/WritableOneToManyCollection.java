/*
 * Handles save and delete for the "one" side of a one-to-many relation, with one shared instance
 * per injector. Actions go through the async dispatcher, and the local cache changes only after
 * the server succeeds. On save, the server's returned object is cached. If its many-side value
 * equals the one the caller sent, the caller's value is put back on it first. Delete removes the
 * ids from the map and ordered list and then fires ITEMS_REMOVED. Failures are logged and routed
 * to the handler if given, otherwise to a ServerErrorEvent.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.HasRemoteMany;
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

@Singleton
public class WritableOneToManyCollection<ONE extends WritableDTO & HasRemoteMany, MANY extends DTO> extends OneToManyCollection<ONE, MANY> {

	private static Logger logger = Logger.getLogger(WritableOneToManyCollection.class.getName());
	
	/**
	 * The same helper passed to the superclass, also kept here for package code.
	 */
	final OneToManyQueryHelper<ONE, MANY> queryHelper;
	
	
	@Inject
	public WritableOneToManyCollection(DispatchAsync dispatcher, EventBus eventBus, Class<ONE> itemClass, Class<MANY> manyClass, OneToManyQueryHelper<ONE, MANY> queryHelper) {
		
		super(dispatcher, eventBus, itemClass, manyClass, queryHelper);
		this.queryHelper = queryHelper;
		
	}
	
	@Override
	public void save(final ONE item, BaseDisplay display, final QueryHandler<ONE> handler) {
		
		SaveObject<ONE> action = new SaveObject<ONE>(item);
		dispatcher.execute(action, new DisplayCallback<FetchObjectsResult<ONE>>(display) {

			@Override
			public void onSuccess(FetchObjectsResult<ONE> result) {
				ONE saved = result.getFirst();
				
				// When the returned many-side value equals the caller's, the caller's object
				// replaces it; a null returned value is left null.
				if (saved.getMany() != null && saved.getMany().equals(item.getMany())) {
					saved.setMany(item.getMany());
				}
				
				add(saved, true);
				if (handler != null) {
					// Hands the handler the cached instance for the id after add, keeping callers
					// on the object the collection holds.
					saved = idToItemMap.get(saved.getId());
					handler.onResult(Arrays.asList(saved));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				logger.log(Level.SEVERE, e.toString(), e);
				// With a handler, the failure is reported only to it, not to the bus.
				if (handler != null) {
					handler.onFailure(e);
				} else {
					eventBus.fireEvent(new ServerErrorEvent(e));
				}
			}
		});		
		
	}
	
	@Override
	public void delete(final int[] ids, BaseDisplay display) {
		
		DeleteObjects<ONE> action = new DeleteObjects<ONE>(itemType, ids);
		dispatcher.execute(action, new DisplayCallback<VoidResult>(display) {
			
			@Override
			public void onSuccess(VoidResult value) {
				ArrayList<ONE> deleted = new ArrayList<ONE>();
				// The id set gives one lookup per ordered item when pruning the list.
				HashSet<Integer> idset = new HashSet<Integer>();
				
				for (int id : ids) {
					ONE item = idToItemMap.remove(id);
					idset.add(id);
					deleted.add(item);
				}
				
				// orderedList may be null, and then only the map is pruned.
				if (orderedList != null) {
					for (Iterator<ONE> it = orderedList.iterator(); it.hasNext();) {
						ONE item = it.next();
						if (idset.contains(item.getId())) {
							it.remove();
						}
					}
				}
				
				// Fired only after both structures are updated, so listeners see the items already
				// gone.
				fireEvent(new ModelChangedEvent<ONE>(ModelChangedEvent.Action.ITEMS_REMOVED, deleted));
				
				
			}

			@Override
			public void onFailure(Throwable e) {
				logger.log(Level.SEVERE, e.toString(), e);
				// Delete has no handler, so every failure is reported on the bus.
				eventBus.fireEvent(new ServerErrorEvent(e));
			}
		});			
	}
			
	
}
