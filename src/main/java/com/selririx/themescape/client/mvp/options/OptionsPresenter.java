/*
 * Runs the options popup. onReveal copies the current Preferences into the display and shows it.
 * Apply and OK run validate and then apply, which writes the widgets back into Preferences and
 * fires a PreferencesChangedEvent. When the colour scheme changes, that event waits until the new
 * scheme has loaded. Cancel only hides the popup, so edits are dropped and the widgets are
 * refilled from Preferences at the next reveal.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.core.client.Callback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.mvp.common.AlertBoxPresenter;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.shared.ThemescapeAnalytics;

/**
 * One presenter per injector, so the handlers bound in onBind are registered once and the same
 * display is reused on every reveal.
 */
@Singleton
public class OptionsPresenter 
    extends PresenterWidget<OptionsDisplay> 
    implements ValueChangeHandler<Boolean> { 

    private final UIMessages messages;
    private final OptionsDisplay display;
    private final Resources res;
    private final Preferences prefs;
    private final AlertBoxPresenter alertBoxPresenter;
    /**
     * Inclusive bounds for the peak label count in validate: 1, 2 and 3 pass, while 0 and 4 fail.
     */
    public static final int MIN_LINES = 1;
    public static final int MAX_LINES = 3;
    /**
     * Shared static count: validate stores the parsed peak label count here, and apply then
     * overwrites it with the lines-per-label widget value.
     */
    public static int value;
    /**
     * Locale decimal format that onReveal uses to show the dot count as text.
     */
    NumberFormat fmt = NumberFormat.getDecimalFormat();

    @Inject
    public OptionsPresenter(UIMessages messages, OptionsDisplay display, EventBus eventBus,
                            Preferences prefs, Resources res, AlertBoxPresenter alertBoxPresenter) {
        // The same display object is handed to PresenterWidget; the display field keeps a typed
        // reference to it.
        super(eventBus, display); 
        
        this.display = display;
        this.messages = messages;
        this.prefs = prefs;
        this.alertBoxPresenter = alertBoxPresenter;
        this.res = res;
    }
    
    /**
     * Copies every widget into Preferences, then fires exactly one PreferencesChangedEvent. A null
     * grid resolution, peak or region label size, or peak font selection throws
     * NullPointerException.
     */
    private void apply() {
    	
    	// Must run before any setter, because it compares widget values with the not yet updated
    	// Preferences; placed later, it would see no changes.
    	performAnalytics();
    	value = display.getLinesPerLabel().getValue();
    	prefs.setDisplayGridLabels(display.getShowGridLabels().getValue());
        prefs.setDisplayGridLines(display.getGridLines().getValue());
        prefs.setAutomaticallyShowDocumentViewer(display.getShowDocumentViewer().getValue());
        prefs.setShowDocumentSummaryInTooltip(display.getShowDocumentSummaryInTooltip().getValue());
        prefs.setGridSize(display.getGridResolution().getValue().getSize());
        prefs.setPeakLabelSize(display.getPeakLabelSize().getValue().getPeakSize());
        prefs.setRegionLabelSize(display.getRegionLabelSize().getValue().getRegionSize());
        prefs.setMaxPeakLabelLines(display.getLinesPerLabel().getValue());
        // Sliders give doubles; Math.round and then the int cast store 72.6 as 73.
        prefs.setPeakLabelBrightness((int) Math.round(display.getPeakSlider().getValue()));
        prefs.setRegionLabelBrightness((int) Math.round(display.getRegionSlider().getValue()));
        // Compared before the dot count is overwritten below. A slider at 5000.0 against a stored
        // 5000 counts as unchanged.
        boolean isDotCountChanged = display.getDotSlider().getValue() != prefs.getDotCount() ?true :false;
        if (isDotCountChanged)
            triggerRangeEvents((int)(double)display.getDotSlider().getValue());
        prefs.setDotCount((int) Math.round(display.getDotSlider().getValue()));
        prefs.setDotSize(display.getDotSize().getValue());
        prefs.setPeakLabelFont(display.getPeakLabelFont().getValue().getLabelFont());
        // The default region font matches no LabelFontEnum and shows as a blank choice; left
        // unchanged, it stays as it is.
        if (display.getRegionLabelFont().getValue() != null)
            prefs.setRegionLabelFont(display.getRegionLabelFont().getValue().getLabelFont());
        prefs.setDefaultCombinationMode(display.getDefaultCombinationMode().getValue());
        
        // Do the final steps after the color scheme is correctly loaded
        boolean colorSchemeChanged = display.getColorScheme().getValue() != prefs.getColorSchemeEnum() ?true :false;
        if (colorSchemeChanged) {
            // loadColorScheme reports back through the callback, so on this path the event fires
            // inside it, possibly after apply has returned.
            prefs.loadColorScheme(display.getColorScheme().getValue(), new Callback<ColorScheme, Throwable>() {

                @Override
                public void onFailure(Throwable reason) {
                    // On failure the event carries false and gets no dot-count flag.
                    getEventBus().fireEvent(new PreferencesChangedEvent(false));
                }

                @Override
                public void onSuccess(ColorScheme result) {
                    // true marks that the scheme changed and loaded.
                    PreferencesChangedEvent event = new PreferencesChangedEvent(true);
                    // isDotCountChanged can be used inside the anonymous class only because it is
                    // effectively final.
                    event.setDocCountChanged(isDotCountChanged);
                    getEventBus().fireEvent(event);
                }
            });
        } else {
            // colorSchemeChanged is always false in this branch, so the event reports an unchanged
            // scheme.
            PreferencesChangedEvent event = new PreferencesChangedEvent(colorSchemeChanged);
            event.setDocCountChanged(isDotCountChanged);
            getEventBus().fireEvent(event);
        }
    }

    /**
     * Accepts a null count as valid. Otherwise the text must parse as an int from MIN_LINES to
     * MAX_LINES: "2" passes, while "0", "4" or "two" show the range alert and return false.
     */
    public boolean validate() {
        String peakLabelCount=display.getPeakLabelCount();
        if (peakLabelCount != null){
            try{
            // The parsed number goes into the static value even when it is out of range.
            value = Integer.parseInt(peakLabelCount);
            if (value < MIN_LINES || value > MAX_LINES) {
                            
                alertBoxPresenter.init(res.error(), messages.optionsInvalidValueCaption(), messages.optionsNumberOfLabelsMustBeInRange());
                // The alert is shown as a popup owned by this presenter, on top of the options
                // popup.
                this.addToPopupSlot(alertBoxPresenter);
                return false;
            }
            }catch(Exception e)
            {
                // A parse failure such as "2.5" or "abc" raises NumberFormatException and gets the
                // same alert as an out-of-range number.
                alertBoxPresenter.init(res.error(), messages.optionsInvalidValueCaption(), messages.optionsNumberOfLabelsMustBeInRange());
                this.addToPopupSlot(alertBoxPresenter);
                return false; 
            }
        }
        return true;
    
    }
    
    @Override
    protected void onBind() {
        
        // Apply writes the settings and leaves the popup open for further edits.
        display.getApply().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                if(validate())
                {
                    ThemescapeAnalytics.trackEvent("di-themescape-options", "applied");
                    apply();
                }
            }
        });
        
        display.getOkButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if(validate())
                {
                    ThemescapeAnalytics.trackEvent("di-themescape-options", "saved");
                    // The popup is hidden before apply runs; on a scheme change the event still
                    // fires later, once loading ends.
                    display.hide();
                    apply();
                }
            }
        });
        
        display.getCancelButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Cancel writes nothing to Preferences; onReveal refills the widgets at the next
                // reveal.
                display.hide();
            }
        });
    }

    @Override
    public void onValueChange(ValueChangeEvent<Boolean> event) {
        // Explicitly no implementation.
    }
    
    @Override
    protected void onUnbind() {
    }

    /**
     * Copies Preferences into every widget, then shows the popup. The asserts check only when
     * assertions are enabled. Otherwise a stored grid size, peak size or peak font without a
     * matching constant leaves a null selection.
     */
    public void onReveal() {
               
        GridResolutionEnum res = GridResolutionEnum.fromSize(prefs.getGridSize());
        assert(res != null);
        display.getGridResolution().setValue(res);
        
        LabelSizeEnum peakSize = LabelSizeEnum.fromPeakSize(prefs.getPeakLabelSize());
        assert(peakSize != null);
        
        LabelFontEnum labelfont = LabelFontEnum.fromFontName(prefs.getPeakLabelFont());
        assert(labelfont != null);
        
        display.getPeakLabelSize().setValue(peakSize);

        display.getPeakLabelFont().setValue(labelfont);

        display.getRegionLabelSize().setValue(LabelSizeEnum.fromRegionSize(prefs.getRegionLabelSize()));

        // The region font is not asserted: a stored name matching no constant gives a null, blank
        // selection, which apply leaves unchanged in Preferences.
        display.getRegionLabelFont().setValue(LabelFontEnum.fromFontName(prefs.getRegionLabelFont()));
        
        display.getPeakSlider().setValue(prefs.getPeakLabelBrightness());
        
        display.getRegionSlider().setValue(prefs.getRegionLabelBrightness());
        
        display.getLinesPerLabel().setValue(prefs.getMaxPeakLabelLines());
        
        display.getShowGridLabels().setValue(prefs.isDisplayGridLabels());
        
        display.getGridLines().setValue(prefs.isDisplayGridLines());
        
        display.getShowDocumentViewer().setValue(prefs.isAutomaticallyShowDocumentViewer());
        
        display.getShowDocumentSummaryInTooltip().setValue(prefs.isShowDocumentSummaryInTooltip());
        
        // Passing true fires a ValueChangeEvent, so listeners on the colour scheme and combination
        // mode widgets react to the stored value; the other setters here fire no event.
        display.getColorScheme().setValue(prefs.getColorSchemeEnum(),true);
        
        display.getDefaultCombinationMode().setValue(prefs.getDefaultCombinationMode(),true);
        
        display.getRegionSlider().setValue(prefs.getRegionLabelBrightness());
        
        display.getContentSet().setValue(prefs.getContentSet());
        
        // The explicit double cast is needed because the slider is HasValue<Double>, and an int
        // does not autobox to Double.
        display.getDotSlider().setValue((double) prefs.getDotCount());
       
        // Shows the same count as text with the locale's grouping, so 12000 appears as 12,000 in
        // an English locale.
        String formatted = fmt.format(prefs.getDotCount());
        display.getNumberOfDots().setValue(formatted);

        display.getDotSize().setValue(prefs.getDotSize());
       
        // Shown last, so the popup appears with every widget already filled.
        display.show();

    }

    /**
     * Sends one tracking event for each tracked setting whose widget value differs from
     * Preferences. It reads Preferences before apply changes them.
     */
    private void performAnalytics() {
    	
    	// Unboxes the checkbox value, so a null value throws here.
    	boolean current = display.getShowDocumentViewer().getValue();
    	
    	// Analytics: 'Show document viewer automatically'
    	if (current != prefs.isAutomaticallyShowDocumentViewer()) {
    		if (current) {
    			ThemescapeAnalytics.trackEvent("di-themescape-options", "documents-automatic-checked");
    		} else {
    			ThemescapeAnalytics.trackEvent("di-themescape-options", "documents-automatic-unchecked");
    		}
    	}
    	
    	// Analytics: 'Show document summary in tooltip'
    	current = display.getShowDocumentSummaryInTooltip().getValue();    	
    	// Only switching the tooltip summary on is tracked; switching it off sends nothing.
    	if ( (current != prefs.isShowDocumentSummaryInTooltip()) && current) {
			ThemescapeAnalytics.trackEvent("di-themescape-options", "documents-tooltip-checked");
    	}

    	// Analytics Tracking: 'Region Label Brightness'
		int newVal = (int)Math.round(display.getRegionSlider().getValue());
		// Both sides are rounded, so moving the slider from 40.2 to 40.4 counts as no change.
		int oldVal = (int)Math.round(prefs.getRegionLabelBrightness());
    	if (oldVal != newVal) {
    		ThemescapeAnalytics.trackEvent("di-themescape-options", "map-labels-regional-label-changed");
    	}
    	
    	// Analytics Tracking: 'Peak Label Brightness'
		newVal = (int)Math.round(display.getPeakSlider().getValue());
		oldVal = (int)Math.round(prefs.getPeakLabelBrightness());
    	if (oldVal != newVal) {
    		ThemescapeAnalytics.trackEvent("di-themescape-options", "map-labels-peak-label-changed");
    	}    	

    	// Analytics Tracking: 'Display x labels per peak.'
    	newVal = display.getLinesPerLabel().getValue();
    	oldVal = prefs.getMaxPeakLabelLines();
    	if (oldVal != newVal) {
    		ThemescapeAnalytics.trackEvent("di-themescape-options", "map-labels-per-peak-changed");
    	}
    }

    
    /**
     * Analytics that triggers events for different dot value ranges
     * @param enteredValue the dot count chosen by the user
     */
    private void triggerRangeEvents(int enteredValue) {
        String range = "dot-display-";
        // Content sets accepted by ContentUtils.isPat use wider buckets that reach 60k-plus; all
        // others top out at 15k-plus.
        if (ContentUtils.isPat(display.getContentSet().getValue())) {
            // Buckets are tested in ascending order, so each upper bound is inclusive: 999 lands
            // in 1-999 and 1000 in 1000-9999.
            if (enteredValue == 0) {
                range += "zero";
            } else if (enteredValue <= 999) {
                range += "1-999";
            } else if (enteredValue <= 9999) {
                range += "1000-9999";
            } else if (enteredValue <= 29999) {
                range += "10000-29999";
            } else if (enteredValue <= 59999) {
                range += "30000-59999";
            } else {
                range += "60k-plus";
            }
        } else {
            // Example: 2500 fails the 2499 test and lands in 2500-14999.
            if (enteredValue == 0) {
                range += "zero";
            } else if (enteredValue <= 99) {
                range += "1-99";
            } else if (enteredValue <= 999) {
                range += "100-999";
            } else if (enteredValue <= 2499) {
                range += "1000-2499";
            } else if (enteredValue <= 14999) {
                range += "2500-14999";
            } else {
                range += "15k-plus";
            }
        }
        
        // One event is sent per apply that changed the dot count, named by its bucket, such as
        // dot-display-1000-2499.
        ThemescapeAnalytics.trackEvent("di-themescape-options", range);
    }
}
