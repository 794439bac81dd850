/*
 * Gives the localized small, medium or large label for a LabelSizeEnum via UIMessages. The
 * Appendable overload writes the same text as the one-argument render.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;

import java.io.IOException;

public class LabelSizeRender implements Renderer<LabelSizeEnum> {

    private final UIMessages messages;

    @Inject
    LabelSizeRender(UIMessages msg) {
        this.messages = msg;
    }

    @Override
    public String render(LabelSizeEnum object) {
        // Null renders as an empty string, covering a stored size that matched no constant.
        if (null == object) 
            return "";
        
        switch (object) {
        case SMALL:
            return messages.labelSamll();
        case MEDIUM:
            return messages.labelMedium();
        case LARGE:
            return messages.labelLarge();
        default:
            break;
        }
        
        // Only a constant missing a case reaches this. It asserts, and with assertions off it
        // returns null.
        assert (false);
        return null;
    }

    @Override
    public void render(LabelSizeEnum object, Appendable appendable) throws IOException {
        appendable.append(render(object));
    }
}
