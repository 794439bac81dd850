/*
 * ViewportView calls these after it places a tooltip and when the tooltip closes.
 */
package com.selririx.themescape.client.mvp.viewport;

public interface PopupHandler {
    void onShow();
    void onHide();
}
