/*
 * Shows a captioned dialog, built from a UiBinder template, with HTML text, an optional icon, a
 * progress bar running from 0 to maxProgress and an abort button. Callers construct it, call
 * show(), which also centres it, and then push integer progress through setProgress; the abort
 * button, Enter or Escape hide it.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

public class ProgressBox extends DialogBox {
	
	interface MyUiBinder extends UiBinder<Widget, ProgressBox> {}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
    @UiField
    HTML content;

    @UiField
    ProgressBar progressBar;
    
    @UiField
    Button abortButton;
    
    @UiField(provided=true)
    final Image icon;

    public ProgressBox(String caption, String text, int maxProgress) {
    	this(caption,text,null,maxProgress);
    }
    
	public ProgressBox(String caption, String text, Image icon, int maxProgress) {
		super();
		setText(caption);
		// The icon field is provided to the template, so it must be non-null before
		// createAndBindUi runs; an empty hidden Image fills it when none is given.
		if(icon==null) {
			this.icon=new Image();
			this.icon.setVisible(false);
		} else {
			this.icon=icon;
		}
		// content and progressBar are bound only by this call, so the setup below must follow it.
		setWidget(uiBinder.createAndBindUi(this));
		content.setHTML(text);
		progressBar.setMinProgress(0.0);
		progressBar.setMaxProgress((double)maxProgress);
        
	}

	public void setProgress(int progress){
		progressBar.setProgress((double)progress);
	}

	@Override
	public void show() {
		super.show();
		// Centring runs after show so the dialog's rendered size is known.
		center();
	}

	/**
	 * Clicking the abort button only hides the dialog.
	 */
	@UiHandler("abortButton")
	void onClick(ClickEvent e) {
		hide();
	}
	
	@Override
	public boolean onKeyDownPreview(char key, int modifiers) {
		// Use the popup's key preview hooks to close the dialog when either
		// enter or escape is pressed.
		switch (key) {
		case KeyCodes.KEY_ENTER:
		case KeyCodes.KEY_ESCAPE:
			hide();
			break;
		}

		// Returns true for every key, so no key event is cancelled here.
		return true;
	}
	

}
