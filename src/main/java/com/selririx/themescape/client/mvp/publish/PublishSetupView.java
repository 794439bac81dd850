/*
 * Builds the publish settings popup from its UiBinder template and hands its widgets to the
 * presenter as narrow interfaces. Title and description become value or text holders, the size,
 * created and modified labels become text holders, and the save button becomes both a click source
 * and an enable switch. The close icon and the cancel button lead to one handler, which records an
 * analytics event and hides the popup. Content placed in the groups or slices slot is appended to
 * its panel inside the tab panel. That panel is re-laid out after each such addition, on tab
 * selection and on attach. The busy state shows an overlay and disables both buttons together.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.shared.ThemescapeAnalytics;

@Singleton
public class PublishSetupView extends PopupViewImpl implements PublishSetupDisplay
{
    interface MyUiBinder extends UiBinder<Widget, PublishSetupView> {}
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField TabLayoutPanel tabPanel;
    @UiField TextArea title;
    @UiField TextArea description;
    @UiField Label size;
    @UiField Label created;
    @UiField Label modified;
    @UiField Panel groupsPanel;
    @UiField Panel slicesPanel;
    @UiField Button saveButton;
    @UiField Button cancelButton;
    @UiField Panel busyPanel;
    @UiField Image closeIcon;

    @Inject
    public PublishSetupView(EventBus eventBus, final UIMessages messages, 
                            Resources images)
    {
        super(eventBus);
        // Must run before the handlers below are added, since it is what assigns the fields they
        // use.
        initWidget(uiBinder.createAndBindUi(this));

        closeIcon.addClickHandler(new ClickHandler()
        {
            public void onClick(ClickEvent event)
            {
                // Routes the close icon through the cancel button's handler, so both ways of
                // closing log the same event and hide the popup.
                cancelButton.click();
            }
        });

        cancelButton.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                ThemescapeAnalytics.trackEvent("di-themescape-publish-settings", "cancel");
                hide();
            }
        });

        tabPanel.addSelectionHandler(new SelectionHandler<Integer>()
        {
            @Override
            public void onSelection(SelectionEvent<Integer> event)
            {
                // Layout out the tab correctly, else GWT incorrectly computes heights. When 
                // the panel is already attached (eg hidden tab), it probably doesn't see selection
                // events. So, we also resize onAttach.              
                tabPanel.forceLayout();
            }
        });

        tabPanel.addAttachHandler(new AttachEvent.Handler()
        {
            @Override
            public void onAttachOrDetach(AttachEvent event)
            {
                // Layout is forced only on attach; the detach event is ignored.
                if (event.isAttached())
                    tabPanel.forceLayout();
            }
        });
    }

    @Override
    public void startProcessing()
    {
    }

    @Override
    public void stopProcessing()
    {
    }

    @Override
    public HasClickHandlers getSaveButton()
    {
        return saveButton;
    }

    @Override
    public HasValue<String> title()
    {
        return title;
    }

    @Override
    public HasText description()
    {
        return description;
    }

    @Override
    public HasText size()
    {
        return size;
    }

    @Override
    public HasText created()
    {
        return created;
    }

    @Override
    public HasText modified()
    {
        return modified;
    }

    /**
     * Returns the same button as getSaveButton, so the presenter can both listen to it and enable
     * or disable it.
     */
    @Override
    public HasEnabled saveEnabled()
    {
        return saveButton;
    }

    @Override
    public void addToSlot(Object slot, IsWidget content)
    {
        // Slots are matched by identity against the presenter's constants; any other slot object
        // is ignored and nothing is added.
        if (slot == PublishSetupPresenter.groupsSlot)
        {
            groupsPanel.add(content);
            // Forcing layout after adding lets the tab panel recompute heights for the new
            // content.
            tabPanel.forceLayout();
        }
        else if (slot == PublishSetupPresenter.slicesSlot)
        {
            slicesPanel.add(content);
            tabPanel.forceLayout();
        }
    }

    @Override
    public HasValue<Boolean> getBusyState()
    {
        // A new adapter is made on each call, but it keeps no state of its own: reads and writes
        // go straight to the widgets.
        return new HasValueAdapter<Boolean>()
        {
            @Override
            public Boolean getValue()
            {
                // The busy state is derived from the overlay's visibility, so it cannot drift from
                // what is shown.
                return busyPanel.isVisible();
            }

            public void setValue(Boolean value)
            {
                // The value is unboxed here and below, so null is not accepted. True shows the
                // overlay and disables save and cancel; false hides it and enables both again.
                busyPanel.setVisible(value);
                saveButton.setEnabled(!value);
                cancelButton.setEnabled(!value);
            }
        };

    }
}
