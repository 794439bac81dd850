/*
 * Assisted-inject factory that builds a ContentItemCursorImpl over a given RemoteSet.
 */
package com.selririx.themescape.client.api.impl;

import com.selririx.themescape.shared.RemoteSet;

public interface AssistedCursorFactory {
  ContentItemCursorImpl createCursor(RemoteSet items);
}
