/*
 * An image shape backed by a GWT ImageResource. Its constructors fill in default position, size
 * and draft values before passing on to ImageShape, and mark DATA as pending at creation.
 */
package com.selririx.themescape.client.graphics.shape;

import com.google.gwt.resources.client.ImageResource;

public class ImageResourceShape extends ImageShape {

    private final ImageResource resource;

    public ImageResourceShape(int zIndex, ImageResource resource, boolean scalable, Alignment alignment) {
        // A scalable image gets width and height 0 at 0, 0; otherwise both are -1, which
        // ImageShape turns into a non-scalable overlay.
        this(zIndex, resource, 0, 0, scalable ? 0 : -1, scalable ? 0 : -1, alignment);
    }

    public ImageResourceShape(int zIndex, ImageResource resource, int x, int y, Alignment alignment) {
        this(zIndex, resource, x, y, -1, -1, false, alignment);
    }

    public ImageResourceShape(int zIndex, ImageResource resource, int x, int y, int width, int height, Alignment alignment) {
        this(zIndex, resource, x, y, width, height, false, alignment);
    }

    public ImageResourceShape(int zIndex, ImageResource resource, int x, int y, int width, int height, boolean draft, Alignment alignment) {
        super(zIndex, x, y, width, height, draft, alignment);
        assert resource != null;
        this.resource = resource;
        updateSet.add(Update.DATA);
    }

    public ImageResource getResource() {
        return resource;
    }

}
