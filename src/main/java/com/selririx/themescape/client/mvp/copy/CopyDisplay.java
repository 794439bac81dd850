package com.selririx.themescape.client.mvp.copy;

import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.gwtplatform.mvp.client.PopupView;
import com.selririx.themescape.client.widget.HasTextSelection;

/**
 * The Interface CopyDisplay.
 */
public interface CopyDisplay extends PopupView {

    // region Methods

    /**
     * Gets the content.
     *
     * @return the content
     */
    HasText getContent();

    /**
     * Gets the content focus.
     *
     * @return the content focus
     */
    Focusable getContentFocus();

    /**
     * Gets the content selection.
     *
     * @return the content selection
     */
    HasTextSelection getContentSelection();
    // endregion
}
