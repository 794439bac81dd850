/*
 * Keeps a toolbar of selection-mode toggles and a reset button in step with the shared
 * ContentItemSelectionModel. It listens on the event bus for selection changes, document
 * selections and mark-list changes, and turns user input from the view into ChangeSelectionEvent
 * rather than selecting directly. onChangeSelection does work of its own only for a MarkSelection:
 * it sends the marked ids to the server and applies the returned remote set. When the current
 * document changes, it stores a remembered selection per mode (links, circle, document centre), so
 * later toggle clicks can replay them. onBind wires the handlers and the view and must run before
 * any of this takes effect.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.View;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MarkListChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.CurrentObjectSetEvent;
import com.selririx.themescape.client.model.CurrentObjectSetHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.CircleSelection;
import com.selririx.themescape.client.selection.MarkSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.selection.Selection.Source;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.CombineSets;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Bound as a singleton, so one instance serves every injection of this presenter.
 */
@Singleton
public class SelectionModePresenter
    extends PresenterWidget<SelectionModePresenter.MyView>
    implements ChangeSelectionHandler, DocSelectionHandler, MarkListChangedEvent.Handler
{
    
    static private Logger logger = Logger.getLogger(SelectionModePresenter.class.getName());
    private final UIMessages msg;
    private final ContentItemSelectionModel contentItemSelectionModel;
    private final ContentItemColorModel contentItemColorModel;
    private final DTOCollection<DocumentDTO> documents;
    /**
     * Fallback radius used by getCurrentRadius when no CircleSelection is remembered for a mode
     * yet.
     */
    private final int initialCircleRadius;
    private final DispatchAsync dispatcher;
    /**
     * Passed to each DisplayCallback so the mark-selection request is shown as in progress.
     */
    private final BaseDisplay progressDisplay;

    @Inject
    public SelectionModePresenter(EventBus eventBus, MyView view, UIMessages msg,
        DispatchAsync dispatcher,
        ContentItemSelectionModel contentItemSelectionModel,
        DTOCollection<DocumentDTO> documents,
        BaseDisplay progressDisplay,
        @Named("icr") int initialCircleRadius, 
        @Named("doctable") ContentItemColorModel contentItemColorModel) {
        super(eventBus, view);
        this.msg = msg;
        this.progressDisplay = progressDisplay;
        this.dispatcher = dispatcher;
        this.contentItemSelectionModel = contentItemSelectionModel;
        this.contentItemColorModel = contentItemColorModel;
        this.initialCircleRadius = initialCircleRadius;
        this.documents = documents;
    }
    
    @Override
    protected void onBind() {
        super.onBind();
        getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
        getEventBus().addHandler(DocSelectionEvent.TYPE, this);
        getEventBus().addHandler(MarkListChangedEvent.TYPE, this);

        // Initial sync of the toggles with the model's current selection; passing false means no
        // ValueChangeEvent fires for this startup value.
        getView().getSelectionMode().setValue(contentItemSelectionModel.getCurrentSelection() != null ? contentItemSelectionModel.getCurrentSelection().getMode() : null, false);
        
        getView().getResetClick().addClickHandler(new ClickHandler()
        {
          public void onClick(ClickEvent event)
          {
              ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", "reset-clicked");
              // Reset clears the user sort order and all marked ids before the query options and
              // the selection are cleared.
              contentItemSelectionModel.setUserSortOrder(null);
              contentItemColorModel.getMakedIds().clear();
              // The time slice is cleared on a new QueryOptions built from the current value.
              // Setting it with true fires a ValueChangeEvent if a slice was set, so query listeners
              // see the reset.
              QueryOptions queryOptions = new QueryOptions(
                  contentItemSelectionModel.getQueryOptions().getValue(), true, true);
              queryOptions.setTimeSliceSelection(null);
              contentItemSelectionModel.getQueryOptions().setValue(queryOptions, true);

              // A null selection clears the selection; onChangeSelection also gets this event and,
              // with the marked ids now empty, forgets the remembered MARK selection.
              getEventBus().fireEvent(new ChangeSelectionEvent(null, Source.DOCTABLE));
          }
        });
        
        getView().getSelectionMode().addValueChangeHandler(new ValueChangeHandler<SelectionMode>()
        {

            @Override
            public void onValueChange(ValueChangeEvent<SelectionMode> event)
            {
                // A non-null value replays the last selection remembered for that mode; if none
                // was stored, the event carries null.
                if (event.getValue() != null) {
                    ThemescapeAnalytics.trackEvent("di-themescape-tools-menu", event.getValue().toString()+"-clicked");
                    Selection selection = contentItemSelectionModel.getLastSelectionByMode(event.getValue());
                    getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.DOCTABLE));
                } else {
                    // Turning a toggle off: a CircleSelection (circle or links) falls back to the
                    // remembered DOCUMENT centre selection, so the current document stays
                    // selected; anything else is cleared.
                    contentItemSelectionModel.setUserSortOrder(null);
                    if (contentItemSelectionModel.getCurrentSelection() instanceof CircleSelection)
                    {
                        Selection selection = contentItemSelectionModel.getLastSelectionByMode(SelectionMode.DOCUMENT);
                        getEventBus().fireEvent(new ChangeSelectionEvent(selection, Source.DOCTABLE));
                    } else {
                        getEventBus().fireEvent(new ChangeSelectionEvent(null, Source.DOCTABLE));
                    }
                }
            }
        });
        
        documents.addCurrentObjectSetHandler(new CurrentObjectSetHandler<DocumentDTO>()
        {
            @Override
            public void onCurrentObjectSet(CurrentObjectSetEvent<DocumentDTO> event)
            {
                // A null document changes nothing, so the toggles keep their enabled state and
                // remembered selections.
                DocumentDTO doc = event.getObject();
                final HasEnabled circleEnabled = getView().getModeEnabled(SelectionMode.CIRCLE);
                final HasEnabled linksEnabled = getView().getModeEnabled(SelectionMode.LINKS);
                if (doc != null) {
                    linksEnabled.setEnabled(true);
                    // The previous radius is kept across documents: if the last links selection
                    // had radius 3, the new document's links selection also gets 3; otherwise
                    // initialCircleRadius is used.
                    int linkRadius = getCurrentRadius(SelectionMode.LINKS);
                    Selection linksSel = new CircleSelection(doc.getId(), linkRadius,
                        CircleSelection.SelectionType.LINKS);
                    contentItemSelectionModel.setLastSelectionByMode(SelectionMode.LINKS, linksSel);
                    circleEnabled.setEnabled(true);
                    
                    int cirRadius = getCurrentRadius(SelectionMode.CIRCLE);
                    Selection circleSel = new CircleSelection(doc.getId(), cirRadius,
                        CircleSelection.SelectionType.CIRCLE);
                    contentItemSelectionModel.setLastSelectionByMode(SelectionMode.CIRCLE, circleSel);
                    
                    // A radius of 0 with type CENTER is stored as the DOCUMENT mode selection,
                    // which the deselect path above replays.
                    CircleSelection centerSelection = new CircleSelection(doc.getId(), 0,
                        CircleSelection.SelectionType.CENTER);
                    contentItemSelectionModel.setLastSelectionByMode(SelectionMode.DOCUMENT, centerSelection);
                }
            }
        });
    }

    /**
     * Returns the radius of the remembered selection for the mode if it is a CircleSelection, else
     * initialCircleRadius; a null or MarkSelection gives the fallback.
     */
    private int getCurrentRadius(SelectionMode mode)
    {
        Selection sel = contentItemSelectionModel.getLastSelectionByMode(mode);
        if (sel instanceof CircleSelection) {
            CircleSelection cirSel = (CircleSelection) sel;
            return cirSel.getRadius();
        }
        return initialCircleRadius;
    }

    @Override
    public void onDocSelection(DocSelectionEvent event)
    {
        Selection selection = event.getSelection();
        // The single-argument HasValue.setValue does not fire events, so this only mirrors the
        // mode on the toggles.
        getView().getSelectionMode().setValue(selection != null ? selection.getMode() : null);
        updateUI();
    }
    
    @Override
    public void onChangeSelection(final ChangeSelectionEvent event)
    {
        SelectionMode mode = event.getMode();
        getView().getSelectionMode().setValue(mode);
        
        // With no marked ids left, the MARK selection is forgotten so it cannot be replayed or
        // enable the Mark toggle.
        if (contentItemColorModel.getMakedIds().isEmpty()) {
            contentItemSelectionModel.setLastSelectionByMode(SelectionMode.MARK, null);
        }
        // Only mark selections start a request here; other selections only update the toggle value
        // above.
        if (event.getSelection() instanceof MarkSelection)
        {
            // Use maked items as base for selection.
            int[] ids = new int[contentItemColorModel.getMakedIds().size()];
            int index = 0;
            for (int id : contentItemColorModel.getMakedIds()) { ids[index++] = id; }
            RemoteSet rs = RemoteSet.fromLocalIds(ids);
            final CombineSets<ContentItemDTO> action = new CombineSets<ContentItemDTO>(ContentItemDTO.class, rs);

            dispatcher.execute(action, new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(progressDisplay) {
                  // Captured when the callback is created, i.e. when the request is sent, to
                  // detect selections made while it was pending.
                  long timestamp = System.currentTimeMillis();

                  @Override
                  public void onFailure(Throwable caught)
                  {
                      logger.log(Level.SEVERE, "Action failed " + action, caught);
                      getEventBus().fireEvent(new ServerErrorEvent(caught));
                  }

                  @Override
                  public void onSuccess(QueryRemoteSetResult<ContentItemDTO> result)
                  {
                      result.getUpdates(result.getRemoteSet());
                      // A selection made after the request was sent takes precedence, so a late
                      // response is dropped instead of overriding it.
                      if (contentItemSelectionModel.isSelectionNewerThan(timestamp))
                      {
                          return;
                      }
                      // Applies the original event's selection and sort-only flag to the server's
                      // remote set, passing the no-marked-documents message along.
                      contentItemSelectionModel.select(event.getSelection(), 
                           result.getRemoteSet(),
                           Source.DOCTABLE,
                           msg.selectionNoMarkedDocs(),
                           event.isSortOnly());
                  }

            });
        }
    }
    
    private void updateUI()
    {
        // Reset is enabled if a time slice is set, a selection exists, or the sort order is not
        // SAMPLING_ORDER. Example: no selection, no slice, DATE_ORDER_DESCENDING gives enabled;
        // null query options and no selection gives disabled.
        getView().getResetEnabled().setEnabled(contentItemSelectionModel.getQueryOptions().getValue() != null &&
                 contentItemSelectionModel.getQueryOptions().getValue().getTimeSliceSelection() != null
                || contentItemSelectionModel.getCurrentSelection() != null
                || contentItemSelectionModel.getQueryOptions().getValue() != null &&
                contentItemSelectionModel.getQueryOptions().getValue().getSortOrder() != QueryOptions.SortOrder.SAMPLING_ORDER);

        // Each mode's toggle is enabled only when a selection is remembered for it; modes for
        // which the view returns no HasEnabled (null) are skipped.
        for (SelectionMode mode : SelectionMode.values()) {
            HasEnabled enabled = getView().getModeEnabled(mode);
            if (enabled != null)
                enabled.setEnabled(contentItemSelectionModel.getLastSelectionByMode(mode) != null);
        }
    }

    @Override
    public void onMarkListChanged(MarkListChangedEvent event)
    {
        
        boolean hasMarked = !contentItemColorModel.getMakedIds().isEmpty();
        // If the marks are emptied while Mark is the active toggle, it is cleared with events
        // firing, so the value-change handler runs its deselect path.
        if (!hasMarked && getView().getSelectionMode().getValue() == SelectionMode.MARK) {
            getView().getSelectionMode().setValue(null, true);
        }
        HasEnabled enabled = getView().getModeEnabled(SelectionMode.MARK);
        if (enabled != null) {
            enabled.setEnabled(hasMarked); 
            // A fresh MarkSelection is remembered while marks exist, so clicking Mark replays it
            // and onChangeSelection resolves it against the current marked ids.
            Selection selection = hasMarked ? new MarkSelection() : null;
            contentItemSelectionModel.setLastSelectionByMode(SelectionMode.MARK, selection);
        }
    }
    
    /**
     * Contract the presenter drives: one HasValue for the active mode, per-mode enabled state, and
     * the reset button as click source and enabled target.
     */
    public interface MyView extends View
    {
        HasValue<SelectionMode> getSelectionMode();
        HasEnabled getModeEnabled(SelectionMode mode);        
        HasClickHandlers getResetClick();
        HasEnabled getResetEnabled();
    }
    
}
