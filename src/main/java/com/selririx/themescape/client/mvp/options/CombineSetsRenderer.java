/*
 * Turns a GroupSelection.Operation into its localized combination-mode label, taking the text from
 * the injected UIMessages. The Appendable overload delegates to the one-argument render, so both
 * produce the same text for any operation.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;

import java.io.IOException;

public class CombineSetsRenderer implements Renderer<GroupSelection.Operation> {
    private final UIMessages messages;
    
    @Inject
    public CombineSetsRenderer(UIMessages messages) {
        this.messages = messages;
    }

    @Override
    public String render(GroupSelection.Operation object) {
        // An empty string for null lets a list show an unset mode as blank.
        if (null == object)
            return "";
        
        switch (object) {
        case SINGLE:
            return messages.combinationModeSingle();
        case INTERSECTION:
            return messages.combinationModeIntersection();
        case UNION:
            return messages.combinationModeUnion();
        case DIFFERENCE:
            return messages.combinationModeDifference();
        default:
            break;
        }
        
        // Only an operation without a case reaches here. The assertion trips when assertions are
        // on; otherwise null is returned.
        assert (false);
        return null;
    }

    @Override
    public void render(GroupSelection.Operation object, Appendable appendable) throws IOException {
        appendable.append(render(object));
    }
}
