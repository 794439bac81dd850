/*
 * Collection of owner DTOs that each hold a remote set of related DTOs of a second type. It keeps
 * that second type's class and hands queryDocIds to OneToManyQueryHelper, which fetches the
 * related set for any owner whose set is missing or expired. Deleting and saving are not supported
 * and throw UnsupportedOperationException.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.HasRemoteMany;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class OneToManyCollection<ONE extends HasRemoteMany, MANY extends DTO>
        extends AbstractCollection<ONE> {

    private final OneToManyQueryHelper<ONE, MANY> queryHelper;
    private final Class<MANY> manyType;

    @Inject
    public OneToManyCollection(DispatchAsync dispatcher, EventBus eventBus,
            Class<ONE> itemClass, Class<MANY> manyClass, OneToManyQueryHelper<ONE, MANY> oneToManyHelper) {
        // Passes 0 as the last superclass argument, while DocumentCollection passes a value
        // computed from page sizes.
        super(dispatcher, eventBus, itemClass, 0);
        queryHelper = oneToManyHelper;
        manyType = manyClass;
    }

    @Override
    public void queryDocIds(int[] ids, BaseDisplay display,
            QueryHandler<ONE> handler) {
        queryHelper.queryDocIds(this, ids, display, handler);
    }

    @Override
    public void delete(int[] ids, BaseDisplay display) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void save(ONE item, BaseDisplay display, QueryHandler<ONE> results) {
        throw new UnsupportedOperationException();
    }

    /**
     * OneToManyQueryHelper reads this to name the related type in each QueryMany action.
     */
    public Class<MANY> getManyType() {
        return manyType;
    }


}
