/*
 * Holds one cell table once attach has run and hands out column wrappers for it. It calls an
 * optional attach callback when the table arrives and passes layout events from the shared bus to
 * a state callback. Calls that reach the table depend on attach having run first.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.selririx.themescape.client.api.AttachCallback;
import com.selririx.themescape.client.api.GridColumn;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.event.LayoutEvent;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("GridColumnLayoutModel")
@ExportPackage("")
public class GridColumnLayoutModelImpl implements GridColumnLayoutModel {

  private final EventBus eventBus;
  private AbstractCellTable widget;
  private AttachCallback attachCallback;
  private HandlerRegistration stateHandlerRegistration;

  @Inject
  @NoExport
  public GridColumnLayoutModelImpl(EventBus eventBus) {
    this.eventBus = eventBus;
  }
  
  
  @Override
  public void setStateHandler(final StateCallback callback) {
    // Each call replaces the handler set by the previous call; events from other models on the
    // shared bus are ignored by identity.
    if (stateHandlerRegistration != null) {
      // Removing the old registration keeps one live handler, so a callback is not run twice for
      // one event.
      stateHandlerRegistration.removeHandler();
    }
    stateHandlerRegistration = eventBus.addHandler(LayoutEvent.TYPE, new LayoutEvent.Handler() {
      @Override
      public void onLayoutChanged(LayoutEvent event) {
        if (event.getLayout() == GridColumnLayoutModelImpl.this) {
          callback.onStateChanged();
        }
      }
    });
  }


  @Override
  public void attach(AbstractCellTable widget) {
    // The callback runs after the table is stored, so code inside it can already call getColumn.
    this.widget = widget;
    if (attachCallback != null) {
      attachCallback.onAttach();
    }
  }


  @Override
  public GridColumn getColumn(int index) {
    // Each call builds a new wrapper, so two calls for the same index give distinct but equivalent
    // objects. Before attach the result is null.
    return widget != null ? new GridColumnImpl(this, widget, widget.getColumn(index)) : null;
  }


  @Override
  public void setAttachHandler(AttachCallback callback) {
    this.attachCallback = callback;
  }


  @Override
  public void setEmptyDataMessage(String message) {
    widget.setEmptyTableWidget(new Label(message));
  }

}
