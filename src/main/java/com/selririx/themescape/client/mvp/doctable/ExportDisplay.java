/*
 * Declares the export popup's view contract: OK and cancel buttons with enable, visibility and
 * text controls, an options panel with date, id and title checkboxes, a size text, and a progress
 * text, numeric progress value and busy flag shown while an export runs.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;

public interface ExportDisplay extends PopupView, BaseDisplay {

	HasClickHandlers getOkButton();

	HasEnabled getOkEnabled();

	HasClickHandlers getCancelButton();

	HasText getSize();

	HasVisibility getOptionsPanel();

	HasValue<Boolean> getDateCheckBox();

	HasValue<Boolean> getIdCheckBox();

	HasValue<Boolean> getTitleCheckBox();

	HasText getProgressStatus();

	HasVisibility getOkVisibility();

	HasText getCancelButtonText();

	HasValue<Boolean> getBusyState();

	HasValue<Integer> getProgress();

}
