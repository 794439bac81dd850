/*
 * Holds one time slice for transfer: naming and publishing data, a document count, a date range,
 * two timestamps, month counts for interval and span, and the ids of its published children. Every
 * field is read and written through plain getters and setters with no checks. The parent link and
 * range id are transient, so serialization leaves them out and they only hold values set locally
 * after an instance is built or received.
 */
package com.selririx.themescape.shared;

public class TimeSliceDTO extends AbstractDTO implements PublishableDTO {

    private boolean published;
    private String name;
    private int docCount;
    private DateRange dateRange;
    /**
     * Both timestamps are plain longs copied in and out unchanged; nothing here sets them, so they
     * stay zero until a setter runs.
     */
    private long modifiedTimestamp, createTimestamp;
    private int intervalMonths, spanMonths;
    /**
     * Stored as given, not copied, so a caller that edits the array later changes what this object
     * holds.
     */
    private int[] publishedChildrenIds;

    //transient members
    private transient TimeSliceDTO parent = null;
    /**
     * Starts at -1 until setRangeId is called; being transient, it is not part of the serialized
     * state.
     */
    private transient int rangeId = -1;

    public TimeSliceDTO() {
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long time) {
        this.createTimestamp = time;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long time) {
        this.modifiedTimestamp = time;
    }

    /**
     * @return the docCount
     */
    public int getDocCount() {
        return docCount;
    }

    /**
     * @param docCount the docCount to set
     */
    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * @return the intervalMonths
     */
    public int getIntervalMonths() {
        return intervalMonths;
    }

    /**
     * @param intervalMonths the intervalMonths to set
     */
    public void setIntervalMonths(int intervalMonths) {
        this.intervalMonths = intervalMonths;
    }

    /**
     * @return the spanMonths
     */
    public int getSpanMonths() {
        return spanMonths;
    }

    /**
     * @param spanMonths the spanMonths to set
     */
    public void setSpanMonths(int spanMonths) {
        this.spanMonths = spanMonths;
    }

    public TimeSliceDTO getParent() {
        return parent;
    }

    public void setParent(TimeSliceDTO parent) {
        this.parent = parent;
    }

    public int[] getPublishedChildrenIds() {
        return publishedChildrenIds;
    }

    public void setPublishedChildrenIds(int[] publishedChildrenIds) {
        this.publishedChildrenIds = publishedChildrenIds;
    }
}
