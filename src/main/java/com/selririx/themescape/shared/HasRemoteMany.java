/*
 * Lets a DTO hold a RemoteSet of related T items.
 */
package com.selririx.themescape.shared;

public interface HasRemoteMany<T extends DTO> extends DTO {
    RemoteSet<T> getMany();

    void setMany(RemoteSet<T> many);
}
