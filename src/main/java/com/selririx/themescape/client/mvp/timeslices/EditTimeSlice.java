/*
 * Popup dialog for editing one time slice, built from a UiBinder template and handed to its driver
 * as narrow GWT interfaces, so the driver reads values, toggles enabled state and listens for
 * clicks without seeing widget types. The constructor binds the template, sets both date boxes to
 * the injected date format, and wires two handlers: hovering over OK with a blank name disables
 * OK, and the close icon acts as Cancel. Dates are read back by parsing the box text with the same
 * format, and the busy state ties OK's enabled flag to the busy panel's visibility. Being a
 * singleton, one instance and its widget state serve every opening.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasValueAdapter;

import java.util.Date;

/**
 * View editing a time slice in a dialog.
 */
@Singleton
public class EditTimeSlice extends PopupViewImpl implements EditTimeSliceDisplay {

	// -----------------------------------------------------------------------
	// U I B i n d e r   B i n d i n g
	// -----------------------------------------------------------------------
	interface MyUiBinder extends UiBinder<Widget, EditTimeSlice> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	/**
	 * Short date format until the constructor replaces it with the injected format; the date
	 * getters parse with whichever format is set.
	 */
	DateTimeFormat dateTimeFormat = DateTimeFormat.getShortDateFormat();

	// -----------------------------------------------------------------------
	// U I   C o m p o n e n t s
	// -----------------------------------------------------------------------
	@UiField(provided = true)
	Resources res;

	/**
	 * With provided = true, binding uses this field as already set rather than creating it, so it
	 * must be assigned before createAndBindUi.
	 */
	@UiField(provided = true)
	UIMessages msg;

	/**
	 * This box's text also drives OK through the mouse-over check in the constructor.
	 */
	@UiField
	TextBox name;
	
	@UiField 
	DateBox startDate;
	
	@UiField 
	DateBox endDate;
	
	@UiField 
	Label size;

	@UiField
	Label modDate;

	@UiField
	Label createDate;

	@UiField
	Label range;

	@UiField
	Button okButton;

	@UiField
	Button cancelButton;

	@UiField
	CheckBox publishCheckBox;
	
	@UiField
	CheckBox autoSliceCheckBox;
	
	@UiField
	CheckBox manualSizeCheckBox;
	
	@UiField
	RadioButton decadeRadioButton;
	
	@UiField
	RadioButton annualRadioButton;

	@UiField
	RadioButton monthlyRadioButton;

	@UiField
	RadioButton decadeSizeRadioButton;

	@UiField
	RadioButton yearSizeRadioButton;

	@UiField
	RadioButton monthSizeRadioButton;
	
	@UiField
	Widget autoSlicingPanel;
	
	@UiField
	Label invalidRangeMessage;

	@UiField
	Panel busyPanel;
	
	@UiField
	Image closeIcon;
	
	
	// -----------------------------------------------------------------------
	// C o n s t r u c t o r
	// -----------------------------------------------------------------------
	@Inject
	public EditTimeSlice(EventBus eventBus, UIMessages messages, Resources res, @Named("DocDateFormat") DateTimeFormat dateFormat) {
		super(eventBus);

		this.msg = messages;
		this.res = res;
		this.dateTimeFormat = dateFormat;

		// The @UiField widgets are null until this call, so setFormat and the handlers below must
		// come after it.
		initWidget(uiBinder.createAndBindUi(this));
		
		// date boxes display dates in the injected document date format
		DateBox.DefaultFormat format = new DateBox.DefaultFormat(dateFormat);
		// Uses the same format that getStartDate and getEndDate parse with.
		startDate.setFormat(format);
		endDate.setFormat(format);
		
		//Disable the Ok button when there is no text in the name part
		//as you mouse over it
		okButton.addMouseOverHandler(new MouseOverHandler()
	    {
	      public void onMouseOver(MouseOverEvent event)
	      {
	    	// This handler only disables OK; OK is enabled again through getOkEnabled or
	    	// getBusyState(false), not here.
	    	if (getTimeSliceName().getValue().toString().trim().isEmpty()) {
	    		okButton.setEnabled(false);
	    	}
	      }
	    });
		
		//Simulate the cancel button being clicked when tiny close button is clicked
		closeIcon.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// click() fires Cancel's click handlers, so closing goes through whatever cancel
				// handling was registered via getCancelButton.
				cancelButton.click();
				
			}
		});
		
		
	}

	// -----------------------------------------------------------------------
	// P u b l i c   M e t h o d s  
	// -----------------------------------------------------------------------
	@Override
	public HasVisibility getAutoSlicingVisible() {
		// The panel widget serves as HasVisibility, so its driver shows or hides that whole panel.
		return autoSlicingPanel;
	}
	
	@Override
	public HasValue<String> getTimeSliceName() {
		return name;
	}
	
	@Override
	public HasText getModDate() {
		return modDate;
	}
	
	@Override
	public HasText getSize() {
		return size;
	}

	@Override
	public HasText getCreateDate() {
		return createDate;
	}
	
	@Override
	public HasText getRange() {
		return range;
	}
	
	@Override
	public HasValue<Date> getStartDate() {
		// The text is read once, when getStartDate is called; the returned adapter keeps that
		// snapshot, so a later edit is seen only by a fresh getStartDate call.
		final String dateText = startDate.getTextBox().getText().trim();
		return new HasValueAdapter<Date>() {
			@Override
			public Date getValue() {
				Date date = null;
				try {
					date = dateTimeFormat.parseStrict(dateText);
				} catch (IllegalArgumentException exception) {
					// Text that does not match the format makes parseStrict throw, and the caller
					// gets null, meaning no valid date.
					return null;
				}
	            return date;
	        }
			@Override
	        public void setValue(Date value) {
	        	startDate.setValue(value);
	        }
			@Override
			public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
				// The user edits the date box, so its own events are the ones to listen to.
				return startDate.addValueChangeHandler(handler);
			}
		};
	}
	
	@Override
	public HasValue<Date> getEndDate() {
		// Same snapshot-and-parse behaviour as getStartDate, for the end box.
		final String dateText = endDate.getTextBox().getText().trim();
		return new HasValueAdapter<Date>() {
			@Override
			public Date getValue() {
				Date date = null;
				try {
					date = dateTimeFormat.parseStrict(dateText);
				} catch (IllegalArgumentException exception) {
					return null;
				}
	            return date;
	        }
			@Override
	        public void setValue(Date value) {
	        	endDate.setValue(value);
	        }
			@Override
			public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
				// The user edits the date box, so its own events are the ones to listen to.
				return endDate.addValueChangeHandler(handler);
			}
		};
	}
	
	@Override
	public HasValue<Boolean> getRadioIntervalDecade() {
		return decadeRadioButton;
	}

	@Override
	public HasValue<Boolean> getRadioIntervalAnnual() {
		return annualRadioButton;
	}
	
	@Override
	public HasValue<Boolean> getCheckBoxAutoSlice() {
		return autoSliceCheckBox;
	}

	@Override
	public HasValue<Boolean> getPublishCheckBox() {
		return publishCheckBox;
	}
	
	@Override
	public HasValue<Boolean> getRadioIntervalMonthly() {
		return monthlyRadioButton;
	}
	
	@Override
	public HasValue<Boolean> getCheckBoxManualSize() {
		return manualSizeCheckBox;
	}

	@Override
	public HasValue<Boolean> getRadioDecadeSize() {
		return decadeSizeRadioButton;
	}

	@Override
	public HasValue<Boolean> getRadioYearSize() {
		return yearSizeRadioButton;
	}

	@Override
	public HasValue<Boolean> getRadioMonthSize() {
		return monthSizeRadioButton;
	}
	
	@Override
	public void startProcessing() {
        
	}

	@Override
	public void stopProcessing() {
        
	}

	@Override
	public HasClickHandlers getOkButton() {
		return okButton;
	}

	@Override
	public HasClickHandlers getCancelButton() {
		return cancelButton;
	}

	@Override
	public HasText getInvalidRangeMessage() {
		return invalidRangeMessage;
	}

	@Override
	public HasValue<Boolean> getBusyState() {
		// Each call returns a new adapter, but the state lives in busyPanel and okButton, so every
		// adapter sees the same value.
		return new HasValueAdapter<Boolean>() {
			@Override
	        public Boolean getValue() {
	            return busyPanel.isVisible();
	        }

			@Override
			public void setValue(Boolean value) {
                // Busy disables OK and shows the panel; clearing busy enables OK whatever the name
                // holds.
                okButton.setEnabled(!value);
                busyPanel.setVisible(value);
            }
		};
	}

	/**
	 * The same widgets given out as HasValue above are given here as HasEnabled, so value and
	 * enabled state are driven separately.
	 */
	@Override
	public HasEnabled getEnableCheckBoxManualSize() {
		return manualSizeCheckBox;
	}

	@Override
	public HasEnabled getEnableRadioDecadeSize() {
		return decadeSizeRadioButton;
	}

	@Override
	public HasEnabled getEnableRadioIntervalAnnual() {
		return annualRadioButton;
	}

	@Override
	public HasEnabled getEnableRadioIntervalDecade() {
		return decadeRadioButton;
	}

	@Override
	public HasEnabled getEnableRadioIntervalMonthly() {
		return monthlyRadioButton;
	}

	@Override
	public HasEnabled getEnableRadioMonthSize() {
		return monthSizeRadioButton;
	}

	@Override
	public HasEnabled getEnableRadioYearSize() {
		return yearSizeRadioButton;
	}
	
	/**
	 * okButton is also returned by getOkButton; this handle only switches its enabled state, as
	 * does the mouse-over handler.
	 */
	@Override
	public HasEnabled getOkEnabled() {
		return okButton;
	}
	
	@Override
	public HasEnabled getEnableName() {
		return name;
	}
	
	@Override
	public HasEnabled getEnableStartDate() {
		return startDate;
	}
	
	@Override
	public HasEnabled getEnableEndDate() {
		return endDate;
	}
	
	@Override
	public HasEnabled getEnableAutoSliceCheckbox() {
		return autoSliceCheckBox;
	}

}
