/*
 * Lists what the options popup exposes to OptionsPresenter: its buttons as click sources, each
 * setting as a typed HasValue, and show and hide. Because settings are typed HasValue fields, the
 * presenter copies values between widgets and Preferences without knowing the widget classes.
 * Enum-valued fields pair with the renderers in this package for their labels.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasWidgets;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.selection.GroupSelection;

public interface OptionsDisplay extends PopupView, BaseDisplay {

    /**
     * Clicking it validates and applies, then hides the popup.
     */
    public abstract HasClickHandlers getOkButton();

    public abstract HasClickHandlers getCancelButton();

    /**
     * Clicking it validates and applies while leaving the popup open.
     */
    public abstract HasClickHandlers getApply();

    public abstract HasValue<Boolean> getGridLines();

    public abstract HasValue<Boolean> getShowGridLabels();

    public abstract HasValue<ColorSchemeEnum> getColorScheme();

    public abstract HasValue<GridResolutionEnum> getGridResolution();

    public abstract HasWidgets getPreviewImage();
    
    /**
     * The presenter rounds this slider value to the nearest int before storing it.
     */
    public abstract HasValue<Double> getPeakSlider();
    
    public abstract HasValue<Double> getRegionSlider();
    
    public abstract HasValue<Double> getDotSlider();
    
    public abstract void show();
    
    public abstract void hide();
    
    public abstract HasValue<LabelSizeEnum> getPeakLabelSize();
    
    public abstract HasValue<LabelSizeEnum> getRegionLabelSize();
    
    /**
     * apply unboxes this value, so a null value throws NullPointerException there.
     */
    public abstract HasValue<Integer> getLinesPerLabel();
    
    public abstract HasValue<String> getContentSet();
    
    public abstract HasValue<String> getDotSize();
    
    /**
     * Raw text rather than a HasValue; validate parses it and treats null as nothing to check.
     */
    public abstract String getPeakLabelCount();
    
    /**
     * Holds the dot count formatted for display; the presenter only writes this field.
     */
    public abstract HasValue<String> getNumberOfDots();
    
    public abstract HasValue<LabelFontEnum> getPeakLabelFont();
    
    public abstract HasValue<LabelFontEnum> getRegionLabelFont();
    
    public abstract HasValue<Boolean> getShowDocumentViewer();
    
    public abstract HasValue<Boolean> getShowDocumentSummaryInTooltip();
    
    public abstract HasValue<GroupSelection.Operation> getDefaultCombinationMode();
}
