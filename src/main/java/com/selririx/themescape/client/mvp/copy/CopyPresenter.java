package com.selririx.themescape.client.mvp.copy;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.uibinder.client.UiField;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.utils.BrowserUtils;

/**
 * The Class CopyPresenter.
 */
public class CopyPresenter extends PresenterWidget<CopyDisplay> {

    // region Fields
    @UiField(provided = true)
    private final UIMessages messages;
    // endregion

    // region Constructors

    /**
     * Instantiates a new copy presenter.
     *
     * @param messages
     *            the messages
     * @param view
     *            the view
     * @param eventBus
     *            the event bus
     */
    @Inject
    public CopyPresenter(final UIMessages messages, final CopyDisplay view,
            final EventBus eventBus) {
        super(eventBus, view);
        this.messages = messages;
    }
    // endregion

    // region Methods
    @Override
    protected void onBind() {
    }

    /**
     * Runs each time the popup is shown, so the text is selected and focused again on every
     * reveal.
     */
    @Override
    protected void onReveal() {
        this.getView().getContentSelection().selectAll();

        // On IE11 the command returns true, so focus is reapplied every 50 ms and nothing here
        // stops it. Other browsers run it once, 50 ms after reveal.
        Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {

            public boolean execute() {
                // Focus is set after the selection above, from the scheduled command rather than
                // inline.
                CopyPresenter.this.getView().getContentFocus().setFocus(true);

                /*
                 * Cancel the command (return false) only if not Internet
                 * Explorer 11.
                 */
                return BrowserUtils.isIE11();
            }
        }, 50);
    }

    // endregion
}
