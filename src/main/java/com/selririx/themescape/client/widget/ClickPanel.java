/*
 * Panel that turns both clicks and mouse presses into one abstract onClick callback, stopping the
 * browser event from bubbling and cancelling its default action.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.SimplePanel;

public abstract class ClickPanel extends SimplePanel {
    /**
     * Creates an empty clickable panel.
     */
    public ClickPanel() {
        // Without sinking these events, the panel's element would never deliver them to
        // onBrowserEvent.
        sinkEvents(Event.ONCLICK | Event.ONMOUSEDOWN);
    }

    @Override
    public void onBrowserEvent(Event event) {
        switch (DOM.eventGetType(event)) {
            // A single press-and-release delivers a mousedown and then a click, so onClick runs
            // once for each.
            case Event.ONCLICK:
            case Event.ONMOUSEDOWN:
                DOM.eventCancelBubble(event, true);
                DOM.eventPreventDefault(event);
                onClick();
                break;
            default:
                super.onBrowserEvent(event);
                break;
        }
    }

    protected abstract void onClick();
}
