/*
 * Declares three fetch timing constants: ASAP, BIND and OPEN.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

public enum FetchTime {
    ASAP,
    BIND,
    OPEN
}
