/*
 * Popup view built from a UiBinder template that hands its widgets to the presenter through narrow
 * interfaces. The same okButton is returned as a click source, as an enable switch and as a
 * visibility switch, and cancelButton is returned both for clicks and for its text. Busy state,
 * progress and maximum progress come from small adapters, created on each call, that read and
 * write progressBar.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.client.widget.ProgressBar;

/**
 * Tool window which presents user with options for creating a human readable report of ContentItemDTOs
 * referenced by a given RemoteSet. 
 *
 */
@Singleton
public class ExportTool extends PopupViewImpl implements ExportDisplay {

	interface MyUiBinder extends UiBinder<Widget, ExportTool> {}
	private static  MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	/**
	 * Provided fields must be assigned before createAndBindUi runs, so the constructor sets res
	 * and msg first.
	 */
	@UiField(provided = true) Resources res;
	@UiField(provided = true) UIMessages msg; 
    @UiField Panel optionsPanel;
	@UiField CheckBox dateCheckBox;
	@UiField CheckBox idCheckBox;
	@UiField CheckBox titleCheckBox;
	@UiField Anchor closeIcon;
	@UiField Button okButton;
	@UiField Button cancelButton;
	@UiField Label size;
	@UiField Label progressStatus;
	@UiField ProgressBar progressBar;

	@Inject
	public ExportTool(EventBus eventBus, UIMessages messages, Resources res,
			@Named("DocDateFormat") DateTimeFormat dateFormat){
		super(eventBus);
		msg=messages;
		this.res=res;
		initWidget(uiBinder.createAndBindUi(this));
		// The close icon clicks the cancel button, so the presenter's cancel handler runs.
		closeIcon.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				cancelButton.click();  // Expected button behaviour
			}  
		});
	}

	public void startProcessing() {
	}

	public void stopProcessing() {
	}

	public HasEnabled getOkEnabled() {
		return okButton;
	}

	/**
	 * The adapter holds no state of its own; busy is read back from the progress bar's visibility.
	 */
	public HasValue<Boolean> getBusyState() {
		return new HasValueAdapter<Boolean>(){
			@Override
			public Boolean getValue() {
				return progressBar.isVisible();
			}
			@Override
			public void setValue(Boolean value) {
				// Busy disables OK and shows the progress bar; not busy does the reverse.
				okButton.setEnabled(!value);
				progressBar.setVisible(value);
			}};
	}

	public HasValue<Integer> getMaxProgress() {
		return new HasValueAdapter<Integer>(){
			@Override
			public Integer getValue() {
				return (int) progressBar.getMaxProgress();
			}
			@Override
			public void setValue(Integer value) {
				progressBar.setMaxProgress(value);
			}};
	}

	/**
	 * The presenter sets this to 0 when the popup is shown and to percentages from 0 to 100 during
	 * an export.
	 */
	public HasValue<Integer> getProgress() {
		return new HasValueAdapter<Integer>(){
			@Override
			public Integer getValue() {
				return (int) progressBar.getProgress();
			}
			@Override
			public void setValue(Integer value) {
				progressBar.setProgress(value);
			}};
	}

	@Override
	public HasClickHandlers getOkButton() {
		return okButton;
	}

	@Override
	public HasClickHandlers getCancelButton() {
		return cancelButton;
	}

	public HasText getSize() {
		return size;
	}

	/**
	 * Same button as getOkEnabled and getOkButton; the presenter hides it when an export finishes.
	 */
	public HasVisibility getOkVisibility() {
		return okButton;
	}

	/**
	 * The presenter switches this label between its cancel and close messages.
	 */
	public HasText getCancelButtonText() {
		return cancelButton;
	}

	public HasText getProgressStatus() {
		return progressStatus;
	}

	public HasValue<Boolean> getDateCheckBox() {
		return dateCheckBox;
	}

	public HasValue<Boolean> getIdCheckBox() {
		return idCheckBox;
	}

	public HasValue<Boolean> getTitleCheckBox() {
		return titleCheckBox;
	}

	/**
	 * The presenter hides the options panel while an export runs and shows it again in onReveal.
	 */
	public HasVisibility getOptionsPanel() {
		return optionsPanel;
	}

}
