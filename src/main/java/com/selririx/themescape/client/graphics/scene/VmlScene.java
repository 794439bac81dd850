package com.selririx.themescape.client.graphics.scene;

import java.util.SortedSet;
import java.util.TreeSet;

public class VmlScene implements Scene {
    /**
     * The set is ordered by Shape.compareTo, which compares only zIndex. A shape whose zIndex is
     * already present counts as a duplicate and is not added.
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
