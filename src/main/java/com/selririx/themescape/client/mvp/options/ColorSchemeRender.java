/*
 * Turns a ColorSchemeEnum value into its localized label for the options widgets, taking each text
 * from the injected UIMessages. The one-argument render does the mapping. The Appendable overload
 * writes that same text, so both give the same label for a value.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;

import java.io.IOException;

public class ColorSchemeRender implements Renderer<ColorSchemeEnum> {
    private final UIMessages messages;

    @Inject
    public ColorSchemeRender(UIMessages messages) {
        this.messages = messages;
    }

    @Override
    public String render(ColorSchemeEnum object) {
        // A null value renders as an empty string, so a blank choice shows no text instead of
        // failing.
        if (null == object)
            return "";
        
        switch (object) {
        case HILLS:
            return messages.optionsColorSchemeHills();
        case ISLANDS:
            return messages.optionsColorSchemeIslands();
        case ICE:
            return messages.optionsColorSchemeIce();
        case GALAXIES:
            return messages.optionsColorSchemeGalaxies();
        default:
            break;
        }
        
        // Reached only by a constant that has no case above. With assertions enabled this fails;
        // otherwise the method returns null.
        assert (false);
        return null;
    }

    @Override
    public void render(ColorSchemeEnum object, Appendable appendable) throws IOException {
        appendable.append(render(object));        
    }
}
