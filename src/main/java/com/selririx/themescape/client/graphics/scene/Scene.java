/*
 * Collects shapes through add and draws them through render.
 */
package com.selririx.themescape.client.graphics.scene;

public interface Scene {
    void add(Shape shape);

    void render();
}
