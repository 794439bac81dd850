/*
 * Provides the UiBinder-built toolbar for the presenter: three toggle buttons for circle, links
 * and mark mode plus a reset push button. An adapter groups the toggles into one
 * HasValue<SelectionMode>, matching each button by position to the mode array, and also supplies
 * per-mode enabled state. The reset button serves as both the click source and the enabled target.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.widget.HasValueToggleButtonAdapter;

@Singleton
public class SelectionModeView extends ViewImpl
    implements SelectionModePresenter.MyView
{
    /**
     * Filled in by createAndBindUi from the template; UiBinder needs these fields to be
     * non-private.
     */
    @UiField protected ToggleButton circleButton;
    @UiField protected ToggleButton linksButton;
    @UiField protected ToggleButton markButton;
    @UiField PushButton resetButton;

    interface MyUiBinder extends UiBinder<Widget, SelectionModeView>{ }
    private final HasValueToggleButtonAdapter<SelectionMode> selectionMode;

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @Inject
    public SelectionModeView(EventBus eventBus) {
        
        // Must run before the adapter is built, since the button fields are null until the
        // template is bound.
        initWidget(uiBinder.createAndBindUi(this));
        
        // Array order matches button order: CIRCLE to circleButton, LINKS to linksButton, MARK to
        // markButton.
        selectionMode = new HasValueToggleButtonAdapter<SelectionMode>(
            new SelectionMode[]{SelectionMode.CIRCLE, SelectionMode.LINKS, SelectionMode.MARK}, true, null,
            circleButton, linksButton, markButton);
    }
    
    @Override
    public HasValue<SelectionMode> getSelectionMode()
    {
        return selectionMode;
    }

    @Override
    public HasEnabled getModeEnabled(SelectionMode mode)
    {
        return selectionMode.getEnabled(mode);
    }

    @Override
    public HasClickHandlers getResetClick()
    {
        return resetButton;
    }

    @Override
    public HasEnabled getResetEnabled()
    {
        return resetButton;
    }
    
}
