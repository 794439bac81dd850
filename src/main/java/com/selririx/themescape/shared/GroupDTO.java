/*
 * Carries a group's data between client and server: its name, kind, optional query and colour,
 * document count, place in a parent/child hierarchy, published flag and timestamps. The base class
 * is typed to ContentItemDTO for the group's items. Every field is read and written through plain
 * accessors that do no checking. Keeping parentId and the isParent flag consistent is therefore
 * left to the code that fills them.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A named, publishable set of content items. Groups form a one-level tree: parent rows hold
 * children through their parentId (0 at the top level). An optional colour overrides the palette.
 */
public class GroupDTO extends AbstractHasRemoteMany<ContentItemDTO> implements PublishableDTO {

    /**
     * Implementing IsSerializable lets GWT RPC send these enum values.
     */
    public static enum GroupType implements IsSerializable {
        TOPIC,
        SELECTION,
        SEARCH
    }

    /**
     * MANUAL is the only creation kind listed.
     */
    public static enum GroupCreationType implements IsSerializable {
        MANUAL
    }

    private String name;
    private GroupType type;
    private GroupCreationType creationType;
    private String query;
    private String groupColor;
    private int docCount;
    /**
     * Nothing here checks that the referenced parent exists or is marked as a parent.
     */
    private int parentId;
    /**
     * Set separately from parentId; neither setter updates the other.
     */
    private boolean isParent;
    private boolean published;
    /**
     * Both are plain longs; their unit and clock are whatever the code filling the DTO uses.
     */
    private long createTimestamp, modifiedTimestamp;

    public GroupDTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupType getType() {
        return type;
    }

    public void setType(GroupType type) {
        this.type = type;
    }

    public GroupCreationType getCreationType() {
        return creationType;
    }

    public void setCreationType(GroupCreationType creationType) {
        this.creationType = creationType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * The doubled prefix comes from the bean rule for a boolean field named isParent.
     */
    public boolean isIsParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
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
}
