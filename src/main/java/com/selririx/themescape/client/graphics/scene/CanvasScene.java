package com.selririx.themescape.client.graphics.scene;

import java.util.SortedSet;
import java.util.TreeSet;

public class CanvasScene implements Scene {
    /**
     * The set is ordered by Shape.compareTo: by zIndex, then in the order the shapes were created.
     */
    SortedSet<Shape> shapes = new TreeSet<Shape>();

    public void add(Shape shape) {
        shapes.add(shape);
    }

    public void render() {
        for (Shape shape : shapes)
            if (!shape.isVisible()) {

            }
    }
}
