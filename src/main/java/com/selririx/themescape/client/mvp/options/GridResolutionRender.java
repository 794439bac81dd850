/*
 * Gives the localized label for each GridResolutionEnum constant using UIMessages. The Appendable
 * overload writes the result of the one-argument render, so the two always agree.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;

import java.io.IOException;

public class GridResolutionRender implements Renderer<GridResolutionEnum> {
    private final UIMessages messages;
    
    @Inject
    public GridResolutionRender(UIMessages messages) {
        this.messages = messages;
    }
    
    @Override
    public String render(GridResolutionEnum object) {
        // Null maps to an empty string, so an unmatched stored size shows as a blank choice.
        if (null == object)
            return "";
        
        switch (object) {
        case RESOLUTION_2X2:
            return messages.optionsResolutionTwo();
        case RESOLUTION_4X4:
            return messages.optionsResolutionFour();
        case RESOLUTION_8X8:
            return messages.optionsResolutionEight();
        case RESOLUTION_16X16:
            return messages.optionsResolutionSixteen();
        default:
            break;
        }
        
        // Only a constant missing from the switch gets here. It fails under enabled assertions and
        // returns null otherwise.
        assert (false);
        return null;
    }

    @Override
    public void render(GridResolutionEnum object, Appendable appendable) throws IOException {
        appendable.append(render(object));
    }
}
