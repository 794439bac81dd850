/*
 * Popup contract for saving a snapshot: the chosen image format, a link to download from,
 * save-button clicks and a busy flag.
 */
package com.selririx.themescape.client.mvp.snapshot;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasValue;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.widget.HasHref;

public interface SnapshotDisplay extends PopupView {
  HasValue<SnapshotFormat> formatValue();
  HasHref downloadLink();
  HasClickHandlers saveClick();
  HasValue<Boolean> getBusyState();
}
