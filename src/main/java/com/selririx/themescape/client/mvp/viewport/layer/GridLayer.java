/*
 * Draws a square grid over the map extents as one line shape plus one text label per cell, and
 * redraws it when a map is opened or preferences change. onBind registers the two event handlers,
 * and both feed into renderGrid. renderGrid compares the grid size, colour-scheme flag and current
 * visibility against cached state to decide whether to rebuild lines and labels or only labels.
 * The line shape and label shapes are created once and then changed in place, and labels are
 * cached by their text in textShapes so later renders can reuse them.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.graphics.shape.LineShape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.CoordBox;

import java.util.HashMap;
import java.util.Map;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * The layer which presents the map grid.
 */
public class GridLayer extends AbstractLayer implements MapOpenedEventHandler {

    /**
     * Null until the first render with grid lines switched on; after that the same shape is
     * updated and shown or hidden.
     */
    private   LineShape              gridLines;
    /**
     * Labels of the current grid in row-major order, gridSize*gridSize entries with every slot
     * filled; renderGrid reads only the first entry to judge whether labels are showing.
     */
    private   TextShape[]            labels;

    private final Preferences        prefs;

    private final int                gridZIndex;
    private final String             gridLabelFont;
    private final String             gridLabelWeight;
    private final int                gridLabelSize;

    /**
     * Injected flag; when false, onBind returns before registering any handler, so this layer
     * never draws.
     */
    @Inject
    @Named("rgl")
    private boolean                  render     = true;

    /**
     * Starts at -1 so the first renderGrid call with any real grid size takes the full redraw
     * path.
     */
    private int                      lastGridSize = -1;

    @Inject
    public GridLayer(EventBus eventBus,
                     DispatchAsync dispatcher,
                     ViewportDisplay display,
                     MainDisplay mainDisplay,
                     ViewportModel viewport,
                     PlaceManager placeManager,
                     Preferences prefs,
                     @Named("gzi") int gridZIndex,
                     @Named("glf") String gridLabelFont,
                     @Named("glw") String gridLabelWeight,
                     @Named("gls") int gridLabelSize) {

        super(eventBus, dispatcher, display, viewport, mainDisplay);
        this.prefs = prefs;
        this.gridZIndex = gridZIndex;
        this.gridLabelFont = gridLabelFont;
        this.gridLabelWeight = gridLabelWeight;
        this.gridLabelSize = gridLabelSize;
    }

    @Override
    void onBind() {

        if (!render) {
            return;
        }
        eventBus.addHandler(MapOpenedEvent.TYPE, this);
        eventBus.addHandler(PreferencesChangedEvent.TYPE,
                            new PreferencesChangedEvent.Handler() {
            @Override
            public void onPreferencesChanged(PreferencesChangedEvent event) {
                // Redraws against the viewport's current extents; a colour-scheme change forces
                // lines and labels to be rebuilt.
                renderGrid(viewport.getExtents(), event.isColorSchemeChanged());
            }
        });
    }

    @Override
    public void onMapOpened(MapOpenedEvent event) {

        // A new map has new extents, so true is passed to force a full redraw.
        renderGrid(event.getResult().getExtents(), true);
    }

    private void renderGridLines(CoordBox extents, int gridSize) {

        // Only interior lines are drawn: gridSize 4 on a width of 400 gives cell width 100 and
        // vertical lines at x=100, 200 and 300, with no border lines.
        int cols = gridSize - 1; 
        int rows = gridSize - 1; 
        int[][] coords = new int[cols + rows][]; // one {x1, y1, x2, y2} segment per line

        // Integer division, so any remainder pixels fall into the last row and column.
        int gridWidth = extents.getRoundedWidth() / gridSize;
        int gridHeight = extents.getRoundedHeight() / gridSize;

        // Horizontal segments fill indices 0..rows-1 and vertical ones fill rows..rows+cols-1.
        int y = gridHeight;
        for (int i = 0; i < rows; i++) {
            coords[i] = new int[] { 0, y, extents.getRoundedWidth(), y };
            y += gridHeight;
        }
        int x = gridWidth;
        for (int i = 0; i < cols; i++) {
            coords[rows + i] = new int[] { x, 0, x, extents.getRoundedHeight() };
            x += gridWidth;
        }

        int lineColor = toColor(prefs.getColorScheme().GRID_LINE_COLOR());

        if (prefs.isDisplayGridLines()) {
            // Only one line shape is ever added to the graphics; later renders replace its
            // coordinates and colour.
            if (gridLines == null) {
                gridLines = new LineShape(gridZIndex, coords, lineColor, 1, false, true);
                display.getGraphics().add(gridLines);
            } else {
                gridLines.setCoords(coords);
                gridLines.setStrokeColor(lineColor);
            }
            gridLines.setVisible(true);
        } else if (gridLines != null) {
            gridLines.setVisible(false);
        }
    }

    /**
     * Maps label text such as "B3" to its shape and is never cleared, so shapes from a larger grid
     * stay added but hidden and are reused if that size returns.
     */
    Map<String, TextShape> textShapes = new HashMap<String, TextShape>();
    
    private void renderGridLabels(CoordBox extents, int gridSize) {

        // Labels are shown only when both lines and labels are enabled.
        if (!prefs.isDisplayGridLines() || !prefs.isDisplayGridLabels()) {
            if (labels == null || labels.length<=0) {
                gridSize = 0;
            }
            else hideGridLabels();
            return;
        }
        // Hides every old label first; cells still in the new grid are made visible again in the
        // loop below.
        if (labels != null) {
            hideGridLabels();
        }
        int gridWidth = extents.getRoundedWidth() / gridSize;
        int gridHeight = extents.getRoundedHeight() / gridSize;

        int textColor = toColor(prefs.getColorScheme().GRID_LABEL_COLOR());

        if (labels == null) {
            labels = new TextShape[gridSize*gridSize];
        } else {
        	TextShape[] newLabels = new TextShape[gridSize*gridSize];
        	// Records each previous label under its first text line before the array is replaced,
        	// so the loop can find it by name.
        	for (TextShape textShape : labels) {
        		textShapes.put(textShape.getLines()[0],textShape);
        	}
        	labels = newLabels;
        }

        int index = 0;

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
               
            	// Row letter comes from i and column number from j+1: with i=1 and j=2 the label
            	// is "B3", placed at (2*gridWidth, gridHeight), the cell's top-left corner.
            	final char letter = (char) ('A' + i);
                final String label = ""+letter+(j + 1);
                int tx = j * gridWidth;
                int ty = i * gridHeight;
                        
                //Only create a new TextShape if we don't already have one.
                //Otherwise just change the values, set it to visible.
            	
            	
                if (textShapes.get(label) == null) {
	                TextShape text = new TextShape(gridZIndex,
                                           textColor,
                                           new String[] { label },
                                           gridLabelFont,
                                           gridLabelWeight,
                                           gridLabelSize, tx, ty);
	                
	                labels[index] = text;
	                display.getGraphics().add(text);
                	labels[index].setVisible(true);
                	textShapes.put(label, text);
                	
                } 
                else {
                	// A reused shape is repositioned because the cell size changes with grid size,
                	// and its fill is reset for colour-scheme changes.
                	labels[index] = textShapes.get(label);
                	labels[index].setX(tx);
                	labels[index].setY(ty);
                	labels[index].setVisible(true);
                	labels[index].setFillColor(textColor);
                }
                index++;
            }
        }        
    }

    private void hideGridLabels() {

        // Relies on renderGridLabels filling every slot of the array.
        for (int i = 0; i < labels.length; i++) {
            assert (labels[i] != null);
            labels[i].setVisible(false);
        }
    }

    private void renderGrid(CoordBox extents, boolean colorSchemeChanged) {

        // Nothing is drawn until extents are known.
        if (extents == null) {
            return;
        }

        int gridSize = prefs.getGridSize();

        boolean linesCurrentlyVisible = ((gridLines != null) && gridLines.isVisible());
        boolean labelsCurrentlyVisible = ((labels != null) && (labels.length != 0) && labels[0].isVisible());

        // A size change, colour change or line toggle alters geometry or colour, so both parts are
        // redone; labels follow because they depend on lines being on.
        if (colorSchemeChanged ||
            (lastGridSize != gridSize) ||
            (linesCurrentlyVisible != prefs.isDisplayGridLines())) {
            renderGridLines(extents, gridSize);
            renderGridLabels(extents, gridSize);
        } else if (labelsCurrentlyVisible != prefs.isDisplayGridLabels()) {
            renderGridLabels(extents, gridSize);
        }
        
        // Recorded even when nothing was redrawn, so the next call compares against the size just
        // seen.
        lastGridSize = gridSize;
    }
}
