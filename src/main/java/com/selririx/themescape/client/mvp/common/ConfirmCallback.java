package com.selririx.themescape.client.mvp.common;

/**
 * Answer of a confirm box: true for OK, false for Cancel.
 */
public interface ConfirmCallback {

    void onSuccess(Boolean result);
}
