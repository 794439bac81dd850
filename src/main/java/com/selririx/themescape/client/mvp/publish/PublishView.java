/*
 * Builds the publish confirmation popup from its UiBinder template and exposes its labels and
 * buttons to the presenter through narrow interfaces. The title, description, group count and
 * slice count are settable text, and the publish and setup buttons are click sources for the
 * presenter to handle. Closing needs no presenter: the close icon clicks the cancel button, whose
 * handler only hides the popup.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;

@Singleton
public class PublishView extends PopupViewImpl implements PublishDisplay
{
    interface MyUiBinder extends UiBinder<Widget, PublishView> {}
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField Label publishTitle;
    @UiField Label publishDesc;
    @UiField Label groupCount;
    @UiField Label sliceCount;
    @UiField Button publishButton;
    @UiField Button setupButton;
    @UiField Button cancelButton;
    @UiField Image closeIcon;
    
    @Inject
    public PublishView(EventBus eventBus, final UIMessages messages, 
                       Resources images)
    {
        super(eventBus);
        // Assigns every @UiField, so it must run before the handlers below use closeIcon and
        // cancelButton.
        initWidget(uiBinder.createAndBindUi(this));

        closeIcon.addClickHandler(new ClickHandler()
        {
            public void onClick(ClickEvent event)
            {
                // Delegating to the cancel button gives both controls one closing path.
                cancelButton.click();
            }
        });
        
        cancelButton.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                hide();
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
    public HasClickHandlers getPublishButton()
    {
        return publishButton;
    }

    @Override
    public HasText groupCount()
    {
        return groupCount;
    }

    @Override
    public HasText sliceCount()
    {
        return sliceCount;
    }

    @Override
    public HasClickHandlers getSetupButton()
    {
        return setupButton;
    }

    /**
     * The title and description come from labels named publishTitle and publishDesc in the
     * template, not from fields named like the accessors.
     */
    @Override
    public HasText title()
    {
        return publishTitle;
    }
    
    @Override
    public HasText description()
    {
        return publishDesc;
    }


}
