/*
 * A reply that carries an array of topics and a source count, matching the count field of the
 * request type.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.TopicDTO;

import net.customware.gwt.dispatch.shared.Result;

public class QueryTopDocSetTopicsResult implements Result {
    @SuppressWarnings("unused")
    QueryTopDocSetTopicsResult() {
        // required for deserialization
    }

    /**
     * Both values are kept as given. The array is not copied, so later changes to it show through
     * getTopics.
     */
    public QueryTopDocSetTopicsResult(TopicDTO []topics, int sourceCount) {
        this.topics = topics;
        this.sourceCount = sourceCount;
    }

    private TopicDTO []topics;
    private int sourceCount;

    public TopicDTO[] getTopics() {
        return topics;
    }

    public int getSourceCount() {
        return sourceCount;
    }
}
