/*
 * Popup view for editing a group. UiBinder lays out the name box, metadata labels, a search panel,
 * a paged item list and the save, cancel, remove and publish controls. The presenter reaches each
 * control through EditGroupDisplay accessors that return the widget itself. The constructor builds
 * the provided CellList and pager, binds the template, then wires local handlers. Busy state lives
 * only in busyPanel's visibility, and setting it also toggles the save button; cancel and the
 * close icon both clear it and hide the popup.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.mvp.doctable.DocTablePager;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.CustomTextArea;
import com.selririx.themescape.client.widget.CustomTextBox;
import com.selririx.themescape.client.widget.HasValueAdapter;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class EditGroup<T> extends PopupViewImpl implements
		EditGroupDisplay<T> {

	/**
	 * Created once for the class and shared by every instance.
	 */
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	/**
	 * Provided fields are read by createAndBindUi, so the constructor must assign them before
	 * binding or the template gets null.
	 */
	@UiField(provided = true) Resources res;
	@UiField(provided = true) UIMessages msg;

	@UiField PopupPanel popup;
	@UiField Label nameLabel;
	@UiField CustomTextBox name;
	@UiField Label type;
	@UiField Label size;
	@UiField Label modDate;
	@UiField Label createDate;
	@UiField Panel searchPanel;
	@UiField Panel selectionPanel;
	@UiField CustomTextArea searchString;
	@UiField CustomTextBox filter;
	/**
	 * Built in the constructor from the injected cell and page size rather than by the template.
	 */
	@UiField(provided = true) CellList<T> items;
	@UiField(provided = true) DocTablePager pager;
	@UiField Button remove;
	@UiField Image closeIcon;
	@UiField Button saveButton;
	@UiField Button cancelButton;
	@UiField CheckBox publishCheckBox;
	@UiField Panel busyPanel;
	@UiField ScrollPanel scrollable;

	/**
	 * Starts blank; the presenter sets its text through getEmptyListLabel, and the CellList shows
	 * it when it has no rows.
	 */
	Label emptyListLabel = new Label("");
	
	interface MyUiBinder extends UiBinder<Widget, EditGroup> {}
	
	@Inject
	public EditGroup(final UIMessages msg, final Resources res,
			@Named("editgroup") Cell<T> cell,
			@Named("doctable") SimplePager.Resources pagerResources, 
			@Named("gips") int groupItemsPageSize,
			DispatchAsync dispatcher,
			EventBus eventBus) {
		super(eventBus);
		this.msg = msg;
		this.res = res;
		// Order matters: the list must exist before the pager attaches to it, and both must exist
		// before initWidget binds them.
		items = new CellList<T>(cell);
		items.setEmptyListWidget(emptyListLabel);
		items.setPageSize(groupItemsPageSize);
		// Keyboard focus moves row by row, and moving past the end of a page turns to the next
		// page instead of growing the range.
		items.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);
		items.setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.CHANGE_PAGE);
		pager = new DocTablePager(msg, pagerResources, groupItemsPageSize);
		pager.setDisplay(items);
		initWidget(uiBinder.createAndBindUi(this));

		// The handler only ever disables save, when the trimmed name is blank; something else,
		// such as getOkEnabled or clearing the busy state, must enable it again.
		saveButton.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				if(getGroupName().getValue().toString().trim().isEmpty()) {
					saveButton.setEnabled(false);
				}
			}
		});
		
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clearing busy also re-enables save, so a later reopen does not start with save
				// disabled.
				getBusyState().setValue(false);
				popup.hide();
			}
		});

		closeIcon.addClickHandler(new ClickHandler() {
		@Override
		public void onClick(ClickEvent event) {
				// Simulating a click fires every handler on cancel, including any the presenter
				// added through getCancelButton, so both paths close the same way.
				cancelButton.click();
			}
		});
	}

	@Override
	public HasValue getGroupName() {
		return name;
	}

	@Override
	public HasValue getPublishCheckBox() {
		return (HasValue) publishCheckBox;
	}

	@Override
	public HasText getModDate() {
		return modDate;
	}

	@Override
	public HasText getCreateDate() {
		return createDate;
	}

	@Override
	public HasText getType() {
		return type;
	}

	@Override
	public void startProcessing() {
	}

	@Override
	public void stopProcessing() {
	}

	@Override
	public HasClickHandlers getOkButton() {
		return saveButton;
	}

	@Override
	public HasClickHandlers getCancelButton() {
		return cancelButton;
	}

	@Override
	public HasValue<Boolean> getBusyState() {
		// A new adapter is made on each call but holds no state of its own; reads and writes go
		// straight to busyPanel and saveButton.
		return new HasValueAdapter<Boolean>() {
			@Override public Boolean getValue() { return busyPanel.isVisible(); }
			@Override public void setValue(Boolean value) {
				// True shows the busy panel and disables save; false hides it and enables save.
				busyPanel.setVisible(value);
				saveButton.setEnabled(!value);
			}
		};
	}

	@Override
	public HasText getDocCount() {
		return size;
	}

	public HasValue<Integer> getProgress() {
		return null;
	}

	public HasValue<Integer> getMaxProgress() {
		return null;
	}

	@Override
	public HasText getNameLabel() {
		return nameLabel;
	}

	/**
	 * The same text box serves both as the group-name value and as the key-up source.
	 */
	public HasKeyUpHandlers getGroupNameKeyUpHandlers() {
		return name;
	}
	
	@Override
	public HasVisibility getSearchPanelVisibility() {
		return searchPanel;
	}
	
	@Override
	public HasVisibility getSelectionPanelVisibility() {
		return selectionPanel;
	}
	
	@Override
	public HasValue<String> getQuery() {
		return searchString;
	}

	@Override
	public HasData<T> getItemData() {
		return items;
	}

	@Override
	public HasClickHandlers getRemoveClick() {
		return remove;
	}

	@Override
	public HasEnabled getRemoveEnabled() {
		return remove;
	}

	@Override
	public HasValue<String> getItemFilter() {
		return filter;
	}

	@Override
	public HasEnabled getOkEnabled() {
		return saveButton;
	}

	@Override
	public HasText getEmptyListLabel() {
		return emptyListLabel;
	}

	@Override
	public HasText getPopupCaption() {
		// The caption is set on the popup itself, cast to HasText, so the bound popup widget must
		// implement HasText or the cast throws.
		return (HasText) popup;
	}

	@Override
	public void setScrollPanelProperty(){
		if(scrollable!= null) {
			// An onselectstart handler that returns false stops text selection from starting
			// inside the scroll panel in browsers that fire that event.
			scrollable.getElement().setAttribute("onselectstart", "return false;");
		}
	}
}
