/*
 * Binds a widget of a chosen Widget subtype through attach and accepts an AttachCallback handler.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.api.AttachCallback;

public interface LayoutModel<T extends Widget> {

    void attach(T widget);

    void setAttachHandler(AttachCallback handler);
}
