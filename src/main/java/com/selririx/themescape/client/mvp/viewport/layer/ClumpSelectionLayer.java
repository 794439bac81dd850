/*
 * Lets a click in navigation mode pick the nearest entry in the spatial index as a clump center.
 * That selection is only published as a ChangeSelectionEvent, and the real work happens in
 * onChangeSelection, which receives the event because onBind registered this layer on the bus.
 * Selections from any source therefore follow the same path: the sort is set up, the chosen
 * document is loaded as current, and the server is asked for the clump's content items, which go
 * to the selection model. The selection field tracks the active clump and is cleared for any other
 * selection type.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.ClumpSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.SpatialIndex;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.rpc.QueryClumpContentItems;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Displays a set of content items that have been selected on a map layer
 */
public class ClumpSelectionLayer extends AbstractLayer implements ChangeSelectionHandler {

    private static Logger logger = Logger.getLogger(ClumpSelectionLayer.class.getName());
    
    /**
     * Field-injected, so the constructor still sees these initial values; docParticleSize enlarges
     * the click search box, and the other two are sent with the clump query.
     */
    @Inject
    @Named("dps")
    private int docParticleSize = 8;
    
    @Inject
    @Named("cdd")
    private int clumpDocDistance = 32;
    
    @Inject
    @Named("maxclr")
    private int maxClumpRadius = 100;
    
    private final DTOCollection<DocumentDTO> documents;
    private final SpatialIndex<Integer> spatialIndex;
    private final ContentItemSelectionModel contentItemSelectionModel;
    private final UIMessages messages;
    /**
     * Replaced on each clump selection event and set to null for any other selection; selectClump
     * reads it.
     */
    private ClumpSelection selection;

    private final BaseDisplay progressDisplay;

    
    @Inject
    public ClumpSelectionLayer(EventBus eventBus, DispatchAsync dispatcher, 
            UIMessages messages, ViewportModel viewport, ViewportDisplay display, MainDisplay mainDisplay,
            BaseDisplay progressDisplay,
            DTOCollection<DocumentDTO> documents, ContentItemSelectionModel contentItemSelectionModel,
            SpatialIndex<Integer> spatialIndex) {
        super(eventBus, dispatcher, display, viewport, mainDisplay);
        this.documents = documents;
        this.spatialIndex = spatialIndex;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.messages = messages;
        this.progressDisplay = progressDisplay;
    }
    
    @Override
    void onBind() {
        // Clicks handled by onClick come back here through this registration.
        eventBus.addHandler(ChangeSelectionEvent.TYPE, this);
    }

    

    @Override
    public void onChangeSelection(ChangeSelectionEvent event) {
        if (event.getSelection() instanceof ClumpSelection) {
            ClumpSelection clumpSelection = (ClumpSelection)event.getSelection();
            
            boolean fromHistory = event.getSelectionSource() == Selection.Source.HISTORY;
            contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);
     
            // Must be stored before selectClump runs, because that method reads the field instead
            // of taking the selection as a parameter.
            selection = clumpSelection;
            display.getGraphics().update();
            
            final int docId = clumpSelection.getDocId();
            
            setCurrentDoc(docId);
         
            selectClump(event.getSelectionSource(), event.isSortOnly());
        } 
        else {
            selection = null;
        }
    }


    
    @Override
    public boolean onClick(final CoordPoint coord) {

        // Picking happens only in navigation mode; in any other mode the click is reported as not
        // consumed.
        if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.NAVIGATION) 
            return false;
        
        // An empty index has nothing to pick, so the click is left unconsumed.
        if (spatialIndex.size() == 0)
            return false;
        
        
        Integer bestId = findNearest(coord);
        if(bestId != null) {
            // Publishes the selection instead of applying it; loading and querying happen in
            // onChangeSelection.
            Selection clumpSelection = new ClumpSelection(bestId);
            eventBus.fireEvent(new ChangeSelectionEvent(clumpSelection, Selection.Source.UI));
            display.focus();
            return true;
        }
        
        return false;
        
    }
    
    
    
    /**
     * Searches around the rounded click coordinate, using half the width and half the height of
     * the pixel box scaled by docParticleSize, each truncated to an int, as the search extents. It
     * returns the stored id, or null when nothing lies within range.
     */
    private Integer findNearest(CoordPoint coord) {
        CoordBox pixel = computePixelBox();
        pixel.scale(docParticleSize);
        
        SpatialIndex.SpatialItem<Integer> e = spatialIndex.findNearest(
                coord.getRoundedX(), 
                coord.getRoundedY(), 
                (int)(pixel.getWidth()/2.0), 
                (int)(pixel.getHeight()/2.0));
        
        return e != null ? e.get() : null;
    }


    /**
     * Expects selection to be non-null. Copying it into a final local ties the reply to the
     * selection that made the request, even if the field changes before the server answers.
     */
    private void selectClump(final Selection.Source selectionSource, final boolean sortOnly) {
        logger.fine("Querying clump docs");
        display.getGraphics().update();
        
        final ClumpSelection clumpSelection = selection;
        QueryClumpContentItems action = new QueryClumpContentItems(clumpSelection.getDocId(),
                clumpDocDistance,
                maxClumpRadius);

        dispatcher.execute(action, 
                new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                    @Override
                    public void onSuccess(QueryRemoteSetResult<ContentItemDTO> idresults) {
                        logger.fine("Got " + idresults.getRemoteSet().getCount()  + " clump docs");

                        // Passes the server's remote set, the event source and the sortOnly flag
                        // to the selection model, with no caption.
                        contentItemSelectionModel.select(clumpSelection, idresults.getRemoteSet(), selectionSource,
                                null, // caption 
                                sortOnly);
                      
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // On failure the selection model is left unchanged; the error is logged
                        // and rebroadcast as a ServerErrorEvent.
                        logger.log(Level.SEVERE, "Error clump ids", e);
                        eventBus.fireEvent(new ServerErrorEvent(e));
                    }
                });
    }


    /**
     * Requests the document by id, then reads it back from the collection by id rather than from
     * the results list, and makes it current. Failures are ignored, and the query is never
     * reported as cancelled.
     */
    private void setCurrentDoc(final int docId) {
        documents.query(new int[]{docId}, display, new QueryHandler<DocumentDTO>() {
            @Override
            public void onResult(List<DocumentDTO> results) {
                DocumentDTO document = documents.getById(docId);
              
                documents.setCurrent(document);
            }

            @Override
            public void onFailure(Throwable e) {}

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }
    
}
