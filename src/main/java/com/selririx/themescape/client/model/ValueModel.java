package com.selririx.themescape.client.model;

import com.selririx.themescape.client.widget.HasValueAdapter;

/**
 * App-wide observable value (the current query options, the current map entry), null until set.
 */
public class ValueModel<T> extends HasValueAdapter<T> {
}
