/*
 * Maps each LabelFontEnum constant to its localized display name from UIMessages. The Appendable
 * overload appends the one-argument result.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;

import java.io.IOException;

public class LabelFontRender implements Renderer<LabelFontEnum> {
    
    private final UIMessages messages;

    @Inject
    LabelFontRender(UIMessages messages) {
        this.messages = messages;
    }

    @Override
    public String render(LabelFontEnum object) {
        // A null font, as produced by an unmatched stored name, renders as an empty string.
        if (null == object)
            return "";
        
        switch (object) {
        case VERDANA:
            return messages.optionsFontVerdana();
        case MSGOTHIC:
            return messages.optionsFontMSGothic();
        case ARIALUNICODEMS:
            return messages.optionsFontArialUnicodeMS();
        default:
            break;
        }
        
        // Reached only for a font constant without a case. It asserts, or returns null when
        // assertions are off.
        assert (false);
        return null;
    }

    @Override
    public void render(LabelFontEnum object, Appendable appendable) throws IOException {
        appendable.append(render(object));
    }
    
}
