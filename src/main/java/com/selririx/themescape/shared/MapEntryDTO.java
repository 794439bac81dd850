/*
 * Holds a map's summary data: document count, version, creation and modification timestamps, the
 * publishing title, description and flag, and display names for the date and the secondary title.
 */
package com.selririx.themescape.shared;

public class MapEntryDTO implements WritableDTO {
    private int docCount;
    private int version;
    /**
     * Timestamps are plain long values, and nothing here fixes their unit or sets them from a
     * clock.
     */
    private long modifiedTimestamp;
    private long createTimestamp;
    private String publishTitle;
    private String publishDescription;
    /**
     * Has the same isPublished/setPublished pair as PublishableDTO, but only WritableDTO is
     * declared, so it cannot be passed where a PublishableDTO is required.
     */
    private boolean published;
    /**
     * The two display names are stored strings only, and nothing in this class reads them.
     */
    private String dateDisplayName;
    private String secondaryTitleDisplayName;

    @Override
    public int getId() {
        return 0;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getPublishTitle() {
        return publishTitle;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setPublishTitle(String publishTitle) {
        this.publishTitle = publishTitle;
    }

    public String getPublishDescription() {
        return publishDescription;
    }

    public void setPublishDescription(String publishDescription) {
        this.publishDescription = publishDescription;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getDateDisplayName() {
        return dateDisplayName;
    }

    public void setDateDisplayName(String dateDisplayName) {
        this.dateDisplayName = dateDisplayName;
    }

    public String getSecondaryTitleDisplayName() {
        return secondaryTitleDisplayName;
    }

    public void setSecondaryTitleDisplayName(String secondaryTitleDisplayName) {
        this.secondaryTitleDisplayName = secondaryTitleDisplayName;
    }
}
