/*
 * Single injected read-only collection of DocumentDTO objects; the last argument it passes to
 * ReadOnlyCollection is twice the larger of the document-table page size and the export page size.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.shared.DocumentDTO;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class DocumentCollection extends ReadOnlyCollection<DocumentDTO> {

    @Inject
    public DocumentCollection(DispatchAsync dispatcher, EventBus eventBus,
                              @Named("dtps") int docTablePageSize, @Named("exps") int exportPageSize) {
        // Example: page sizes 50 and 200 give 2 * max(50, 200) = 400.
        super(dispatcher, eventBus, DocumentDTO.class,
                2 * Math.max(docTablePageSize, exportPageSize));
    }
}
