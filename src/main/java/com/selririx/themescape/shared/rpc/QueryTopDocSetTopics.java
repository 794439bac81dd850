/*
 * A request that names a remote set, two counts and a selector for how topics are chosen. The
 * reply type returns topics together with a source count. All four values are stored as given,
 * with no validation.
 */
package com.selririx.themescape.shared.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.selririx.themescape.shared.RemoteSet;

public class QueryTopDocSetTopics extends AbstractMapAction<QueryTopDocSetTopicsResult> {

    /**
     * It implements GWT's IsSerializable, so the chosen constant can be sent inside the request.
     */
    public static enum Selector implements IsSerializable {
        BY_DOC_FREQ,
        BY_TERM_FREQ
    }

    @SuppressWarnings("unused")
    QueryTopDocSetTopics() {
        // required for deserialization
    }

    public QueryTopDocSetTopics(RemoteSet remoteSet, int sourceCount, int targetCount, Selector selector) {
        this.remoteSet = remoteSet;
        this.sourceCount = sourceCount;
        this.targetCount = targetCount;
        this.selector = selector;
    }

    private RemoteSet remoteSet;
    private int sourceCount;
    private int targetCount;
    private Selector selector;

    public RemoteSet getRemoteSet() {
        return remoteSet;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public Selector getSelector() {
        return selector;
    }
}
