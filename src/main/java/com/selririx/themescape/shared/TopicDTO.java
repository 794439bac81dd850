package com.selririx.themescape.shared;

/**
 * A computed topic: display label, stemmed term, document count, frequency among sampled
 * documents, and its documents as a remote set.
 */
public class TopicDTO extends AbstractHasRemoteMany<ContentItemDTO> {

    /**
     * The pseudo-topic of the documents that have no topic.
     */
    public static final int ORPHAN_DOCS_TOPIC_ID = 0;

    private String label;
    private String term;
    private int docCount;
    private int frequency;

    public TopicDTO() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
