/*
 * Image formats a snapshot can be saved as.
 */
package com.selririx.themescape.client.mvp.snapshot;

public enum SnapshotFormat {PNG,JPEG}
