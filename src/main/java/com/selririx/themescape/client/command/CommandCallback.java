/*
 * Fixes the GWT Callback to a void result and a Throwable failure.
 */
package com.selririx.themescape.client.command;

import com.google.gwt.core.client.Callback;

public interface CommandCallback extends Callback<Void, Throwable> {
}
