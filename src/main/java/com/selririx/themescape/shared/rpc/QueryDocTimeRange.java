/*
 * Cached map action with no fields, answered by QueryDocTimeRangeResult.
 */
package com.selririx.themescape.shared.rpc;

public class QueryDocTimeRange extends CachedMapAction<QueryDocTimeRangeResult> {
}
