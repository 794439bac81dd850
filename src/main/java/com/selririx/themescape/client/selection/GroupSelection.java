/*
 * Selects documents through one or more groups combined by an Operation, with an optional set of
 * topic ids. Topic ids apply only when the topic index pseudo-group (id 0) is among the groups.
 * fromPlace and toPlace encode the ids as comma-separated lists under groups and topics, plus op
 * and color. Group names for messages come from a static DTOCollection that setCollection shares
 * across all instances.
 */
package com.selririx.themescape.client.selection;

import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.GroupDTO;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GroupSelection implements Selection {

    /**
     * Each constant carries a preference key equal to its display-style name, e.g. "Union"; the
     * place map uses name() instead, e.g. "UNION".
     */
    public static enum Operation {

        // Use the first and only group
        SINGLE("Single"),
        
        // Use documents that are in all selected groups
        INTERSECTION("Intersection"),
        
        // Use documents that are in at least one selected group
        UNION("Union"),
        
        // Take the first group and remove documents in the other groups
        DIFFERENCE("Difference");

        private final String preferenceKey;

        private Operation(String preferenceKey) {
            this.preferenceKey = preferenceKey;
        }
        
        public String getPreferenceKey() {
            return preferenceKey;
        }
        
        /**
         * Linear search over the four constants; an unknown or null key returns null rather than
         * throwing.
         */
        public static Operation fromPreferenceKey(String preferenceKey) {
            for (Operation value : Operation.values()) {
                if ( value.getPreferenceKey().equals(preferenceKey)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * A group id that stands for the topic index; only when it is present are topicIds kept,
     * parsed or written.
     */
    public static final int TOPIC_INDEX_GROUP_ID = 0;
    /**
     * A placeholder id; isNewGroup is true only when it is the sole group id.
     */
    public static final int NEW_TEMP_GROUP_ID = -1;
    /**
     * LinkedHashSet keeps insertion order, so the first group added stays first, which DIFFERENCE
     * relies on, and toPlace writes ids in the same order.
     */
    private Set<Integer> groupIds = new LinkedHashSet<Integer>();
    /**
     * TreeSet keeps topic ids sorted, so toPlace writes them in ascending order whatever order
     * they arrived in.
     */
    private Set<Integer> topicIds = new TreeSet<Integer>();
    private Operation op;
    private boolean colorized;
    /**
     * Static and shared by every instance; until setCollection is called, getDescription cannot
     * look up group names and uses the combination message.
     */
    private static DTOCollection<GroupDTO> groups;

    public static void setCollection(DTOCollection<GroupDTO> _groups) {
        groups = _groups;
    }

    public GroupSelection() {
    }

    /**
     * The argument order here (colorized, op) differs from the four-argument constructor (op,
     * colorized).
     */
    public GroupSelection(int groupId, boolean colorized, Operation op) {
        this.groupIds.add(groupId);
        this.op = op;
        this.colorized = colorized;
    }

    public GroupSelection(Set<Integer> groupIds, Set<Integer> topicIds, Operation op, boolean colorized) {
        this.groupIds.addAll(groupIds);
        // Topic ids are dropped unless the topic index group is included, and a null topicIds is
        // accepted.
        if (groupIds.contains(TOPIC_INDEX_GROUP_ID) && topicIds != null) {
            this.topicIds.addAll(topicIds);
        }
        this.op = op;
        this.colorized = colorized;
    }

    public boolean hasTopicIndex() {
        return groupIds.contains(TOPIC_INDEX_GROUP_ID);
    }
    
    public boolean isNewGroup(){
        return groupIds.size() == 1 && groupIds.contains(NEW_TEMP_GROUP_ID);
    }

    @Override
    public boolean updatesPlace() {
        return true;
    }

    @Override
    public void fromPlace(Map<String, String> request) {
        // A missing groups parameter is treated as "none", which leaves groupIds empty.
        String groupIdList = request.get("groups");
        if (groupIdList == null) {
            groupIdList = "none";
        }

        // Both sets are cleared before parsing, so nothing from an earlier state survives.
        groupIds.clear();
        if (!"none".equals(groupIdList)) {
            String[] ids = groupIdList.split(",");
            for (String id : ids) {
                // Any non-numeric entry throws NumberFormatException, and an empty entry such as
                // in "3,,5" does as well.
                groupIds.add(Integer.parseInt(id));
            }
        }
        topicIds.clear();

        // Parse topicIds
        if (groupIds.contains(TOPIC_INDEX_GROUP_ID)) {
            String topicIdList = request.get("topics");
            if (topicIdList == null) {
                topicIdList = "none";
            }
            if (!"none".equals(topicIdList)) {
                String[] ids = topicIdList.split(",");
                for (String id : ids) {
                    topicIds.add(Integer.parseInt(id));
                }
            }
        }
        String operation = request.get("op");
        // A missing op defaults to SINGLE; an unknown name makes valueOf throw
        // IllegalArgumentException.
        op = operation != null ? Operation.valueOf(operation) : Operation.SINGLE;

        // Only the exact value Y enables colouring; a missing or any other value means false.
        colorized = "Y".equals(request.get("color"));
    }

    @Override
    public void toPlace(Map<String, String> request) {
        StringBuilder groupsb = new StringBuilder();
        if (!groupIds.isEmpty()) {
            for (Integer id : groupIds) {
                if (groupsb.length() != 0) {
                    groupsb.append(",");
                }
                groupsb.append(id);
            }
        }
        StringBuilder topicsb = new StringBuilder();
        // Topics are written only alongside the topic index group, matching what fromPlace will
        // read back.
        if (groupIds.contains(TOPIC_INDEX_GROUP_ID) && !topicIds.isEmpty()) {
            for (Integer id : topicIds) {
                if (topicsb.length() != 0) {
                    topicsb.append(",");
                }
                topicsb.append(id);
            }
        }
        // Empty lists are written as "none", the same word fromPlace treats as empty.
        request.put("groups", groupsb.length() != 0 ? groupsb.toString() : "none");
        request.put("topics", topicsb.length() != 0 ? topicsb.toString() : "none");
        request.put("color", colorized ? "Y" : "N");
        // Requires op to be set, by a constructor or by fromPlace; the name is what
        // Operation.valueOf parses back.
        request.put("op", op.name());
    }

    public Set<Integer> getGroupIds() {
        return groupIds;
    }

    public Set<Integer> getTopicIds() {
        return topicIds;
    }

    public Operation getOp() {
        return op;
    }

    @Override
    public SelectionMode getMode() {
        return SelectionMode.GROUP;
    }

    public boolean isColorized() {
        return colorized;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupSelection other = (GroupSelection) obj;
        // Set equality ignores order, so a LinkedHashSet of 3 and 5 equals one holding 5 and 3.
        if (this.groupIds != other.groupIds && (this.groupIds == null || !this.groupIds.equals(other.groupIds))) {
            return false;
        }
        if (this.topicIds != other.topicIds && (this.topicIds == null || !this.topicIds.equals(other.topicIds))) {
            return false;
        }
        if (this.op != other.op) {
            return false;
        }
        if (this.colorized != other.colorized) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + (this.groupIds != null ? this.groupIds.hashCode() : 0);
        hash = 37 * hash + (this.topicIds != null ? this.topicIds.hashCode() : 0);
        hash = 37 * hash + (this.op != null ? this.op.hashCode() : 0);
        hash = 37 * hash + (this.colorized ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "GroupSelection{" + "groupIds=" + groupIds + ", topicIds=" + topicIds +  ", op=" + op + ", colorized=" + colorized + '}';
    }

    @Override
    public String getDescription(int docCount, boolean exact, UIMessages messages) {
        // Group selections are always expected to be exact; with assertions enabled, any other
        // call fails.
        assert exact;
        GroupDTO group = null;
        // A group name is shown only for exactly one id that the shared collection can resolve;
        // otherwise the combination message is used.
        if (groupIds.size() == 1 && groups != null) {
            group = groups.getById(groupIds.iterator().next());
        }
        if (group != null) {
            return messages.selectionDocsInSingleGroup(docCount, group.getName());
        }
        return messages.selectionDocsInGroupCombination(docCount);
    }

    @Override
    public String getStatusMessage(int docCount,  boolean exact, UIMessages messages) {
        assert exact;
        switch (op) {
            case UNION:
                // For UNION, INTERSECTION and DIFFERENCE, a single group id falls back to the
                // single-group message, because combining one group changes nothing.
                if (groupIds.size() == 1) {
                    return messages.selectionDocsInGroupSingleMode(docCount);
                }
                return messages.selectionDocsInGroupUnionMode(docCount);
            case SINGLE:
                return messages.selectionDocsInGroupSingleMode(docCount);
            case INTERSECTION:
                if (groupIds.size() == 1) {
                    return messages.selectionDocsInGroupSingleMode(docCount);
                }
                return messages.selectionDocsInGroupIntersectionMode(docCount);
            case DIFFERENCE:
                if (groupIds.size() == 1) {
                    return messages.selectionDocsInGroupSingleMode(docCount);
                }
                return messages.selectionDocsInGroupDifferenceMode(docCount);
        }
        // Reached only if op matches no case; a null op throws NullPointerException at the switch
        // before this line.
        return "";
    }
}
