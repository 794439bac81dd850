/*
 * Marks a writable DTO that carries a published flag to get and set.
 */
package com.selririx.themescape.shared;

public interface PublishableDTO extends WritableDTO {
    boolean isPublished();

    void setPublished(boolean published);
}
