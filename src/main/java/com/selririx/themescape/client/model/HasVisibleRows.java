/*
 * Reports the window of visible rows as its first row index and its row count.
 */
package com.selririx.themescape.client.model;

public interface HasVisibleRows {

    int getNumVisibleRows();

    int getStartVisibleRow();
}
