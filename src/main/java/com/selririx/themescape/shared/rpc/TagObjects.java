/*
 * A request that pairs an array of remote sets with the ids of a group of objects of one type,
 * answered with a tag result.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.shared.DTO;
import com.selririx.themescape.shared.RemoteSet;

public class TagObjects<T extends DTO> extends AbstractMapAction<TagObjectsResult<T>> implements HasTypeParams<T> {

    TagObjects() {
        // require for deserialization
    }

    public TagObjects(Class<T> type, RemoteSet<T>[] tags, T[] objects) {
        this.typeName = type.getName();
        this.tags = tags;
        // Only each object's id is copied, in order: objects with ids 4 and 9 give [4, 9]. A null
        // array or a null element throws NullPointerException.
        ids = new int[objects.length];
        for (int i = 0; i < objects.length; ++i) {
            ids[i] = objects[i].getId();
        }
    }

    private RemoteSet<T>[] tags;
    private int[] ids;
    private String typeName;

    public int[] getIds() {
        return ids;
    }

    public RemoteSet<T>[] getTags() {
        return tags;
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{typeName};
    }
}
