/*
 * Declares what the time slice edit dialog exposes to the code driving it: buttons as click
 * sources, fields as values or text, and separate HasEnabled handles for the same controls, so
 * enabled state is set apart from content. It extends PopupView and BaseDisplay.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;

import java.util.Date;

public interface EditTimeSliceDisplay extends PopupView, BaseDisplay {

	public HasClickHandlers getOkButton();
	public HasEnabled getOkEnabled();
	public HasClickHandlers getCancelButton();

	public HasValue<String> getTimeSliceName();
	public HasValue<Boolean> getPublishCheckBox();
	
	public HasText getModDate();
	public HasText getSize();
	public HasText getRange();
	public HasText getCreateDate();
	
	/**
	 * In EditTimeSlice the date is parsed from the box text at call time and is null when it does
	 * not parse, so call again for a current value.
	 */
	public HasValue<Date> getStartDate();
	public HasValue<Date> getEndDate();
	
	public HasValue<Boolean> getRadioIntervalDecade();
	public HasValue<Boolean> getRadioIntervalAnnual();
	public HasValue<Boolean> getRadioIntervalMonthly();
	
	public HasValue<Boolean> getCheckBoxAutoSlice();
	public HasValue<Boolean> getCheckBoxManualSize();
	public HasValue<Boolean> getRadioDecadeSize();
	public HasValue<Boolean> getRadioYearSize();
	public HasValue<Boolean> getRadioMonthSize();
	public HasVisibility getAutoSlicingVisible();

	public HasText getInvalidRangeMessage();

	public HasEnabled getEnableRadioIntervalDecade();
	public HasEnabled getEnableRadioIntervalAnnual();
	public HasEnabled getEnableRadioIntervalMonthly();
	public HasEnabled getEnableCheckBoxManualSize();
	public HasEnabled getEnableRadioDecadeSize();
	public HasEnabled getEnableRadioYearSize();
	public HasEnabled getEnableRadioMonthSize();
	public HasEnabled getEnableName();
	public HasEnabled getEnableStartDate();
	public HasEnabled getEnableEndDate();
	public HasEnabled getEnableAutoSliceCheckbox();
	
	/**
	 * True marks the dialog busy; in EditTimeSlice that also disables OK.
	 */
	public HasValue<Boolean> getBusyState();

}
