/*
 * Lets a DTO link to one parent and a list of children of type T.
 */
package com.selririx.themescape.shared;

import java.util.List;

public interface HasParentChildRelation<T extends DTO> extends DTO {

    T getParent();

    void setParent(T parent);

    List<T> getChildren();

    void setChildren(List<T> children);
}
