/*
 * Animates the viewport from one coordinate box to another by linear interpolation. Each progress
 * step writes the new box into the display's viewport and keeps it for getIntermediate. Origin,
 * destination and the percentage come from the Transition base class.
 */
package com.selririx.themescape.client.mvp.viewport;

import com.selririx.themescape.client.fx.Transition;
import com.selririx.themescape.shared.CoordBox;

public abstract class ViewportTransition extends Transition<CoordBox> {
    private final ViewportDisplay display;

    private CoordBox intermediate;

    public ViewportTransition(CoordBox origin, CoordBox destination, ViewportDisplay display, int duration) {
        super(origin, destination, duration);
        this.display = display;
        // Before any progress step, getIntermediate reports the origin box.
        this.intermediate = origin;
    }

    @Override
    public void onProgress(int percent) {
        CoordBox origin = getOrigin();
        CoordBox destination = getDestination();

        // Each edge moves by percent/100 of its total change; e.g. x going from 10 to 50 at
        // percent 25 gives 10 + 25*40/100 = 20.
        double left = origin.getX() + (percent * (destination.getX() - origin.getX()) / 100);
        double top = origin.getY() + (percent *  (destination.getY() - origin.getY()) / 100);
        double width = origin.getWidth() + (percent * (destination.getWidth() - origin.getWidth()) / 100);
        double height = origin.getHeight() + (percent * (destination.getHeight() - origin.getHeight()) / 100);

        intermediate = new CoordBox(left, top, width, height);
        display.getViewport().setValue(intermediate);
    }

    public CoordBox getIntermediate() {
        return intermediate;
    }
}
