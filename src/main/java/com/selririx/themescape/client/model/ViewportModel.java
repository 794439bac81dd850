/*
 * Keeps the map view's geometry: full extents, visible area, buffered viewport and disclosure
 * range. It turns zoom and pan requests into a ChangeViewportEvent on the event bus rather than
 * writing its own fields. zoom computes a target box, and setVisibleArea snaps it to the grid,
 * clamps it to the extents and minimum size, and derives a disclosure range before firing the
 * event. A ReadyHandler given with a request runs at once when nothing would change, or is held
 * until the next ViewportChangedEvent arrives. Extents and disclosure constants must be set
 * through their setters before the clamping path is usable; until extents exist, setVisibleArea
 * simply stores the target.
 */
package com.selririx.themescape.client.model;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.fx.TransitionController;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportTransition;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DisclosureConstants;
import com.selririx.themescape.shared.DisclosureRange;

public class ViewportModel {

	private final EventBus eventBus;
	private final ViewportDisplay display;
	private final TransitionController transitionController;
	
	/**
	 * Factor applied to the visible area to get the larger viewport sent in each
	 * ChangeViewportEvent.
	 */
	private final double viewportBufferRatio;
	
	private final int minWidth;
	private final int minHeight;
	private final int gridCellWidth;
	private final int gridCellHeight;
	/**
	 * When nonzero, replaces the end of every computed disclosure range; zero keeps the computed
	 * end.
	 */
	private final int disclosureEnd;
	private final boolean snapViewportToGrid;
	
	private CoordBox extents;
	private CoordBox viewport;
	private CoordBox visibleArea;
	private DisclosureConstants disclosureConsts;
	private DisclosureRange disclosureRange;

	/**
	 * The transition last passed to startTransition, or null after cancelTransition; while set,
	 * zoom steps from its destination.
	 */
	private ViewportTransition transition;
	/**
	 * Callback of the request whose event is pending; a newer request overwrites it, so an earlier
	 * pending callback is then never run.
	 */
	private ReadyHandler animationCallback;

	
	@Inject
	public ViewportModel(EventBus eventBus, ViewportDisplay display, TransitionController transitionController,
			@Named("vbr") final double viewportBufferRatio, 
			@Named("mvw") final int minViewWidth, @Named("mvh") final int minViewHeight, 
			@Named("gcw") final int gridCellWidth, @Named("gch") final int gridCellHeight, 
			@Named("de") final int disclosureEnd, @Named("svtg") final boolean snapViewportToGrid) {
		
		this.eventBus = eventBus;
		this.display = display;
		this.transitionController = transitionController;
		this.viewportBufferRatio = viewportBufferRatio;
		this.minWidth = minViewWidth;
		this.minHeight = minViewHeight;
		this.gridCellWidth = gridCellWidth;
		this.gridCellHeight = gridCellHeight;		
		this.disclosureEnd = disclosureEnd;
		this.snapViewportToGrid = snapViewportToGrid;

		// Each ViewportChangedEvent runs the pending callback once and clears it, so a later event
		// cannot run it again.
		eventBus.addHandler(ViewportChangedEvent.TYPE, new ViewportChangedHandler() {
			@Override
			public void onViewportChanged(ViewportChangedEvent event) {
				if (animationCallback != null) {
					animationCallback.onReady();
					animationCallback = null;					
				}
			}
		});
		
	}
	
	/**
	 * Shows the whole extents, leaving only zoom-in enabled.
	 */
	public void zoomReset() {
		display.getZoomResetEnabled().setEnabled(false);
		display.getZoomInEnabled().setEnabled(true);
		display.getZoomOutEnabled().setEnabled(false);

		setVisibleArea(extents, false, true);
	}
	
	public void zoom(double factor) {
		zoom(factor, visibleArea.getCenter(), true);
	}

	public void zoom(double factor, CoordPoint zoomPoint, boolean center) {
		zoom(factor, zoomPoint, center, null);
	}
	
	/**
	 * The toolbar buttons are updated before any early return, so they reflect the clamped size
	 * even when the box does not move.
	 */
	public void zoom(double factor, CoordPoint zoomPoint, boolean center, ReadyHandler callback) {
		
		// With no viewport on the graphics, zooming is delegated to the graphics directly, and no
		// model state or event is involved.
		if (display.getGraphics().getViewport() == null) {
			display.getGraphics().zoom(zoomPoint, factor);
			if (callback != null) {
				callback.onReady();
			}
			return;
		}
		
		double curx = visibleArea.getX();
		double cury = visibleArea.getY();
		double curw = visibleArea.getWidth();
		double curh = visibleArea.getHeight();
		// Starting from the running transition's destination lets quick repeated zooms compound
		// instead of restarting from a mid-animation box.
		if (transition != null) {
			curx = transition.getDestination().getX();
			cury = transition.getDestination().getY();
			curw = transition.getDestination().getWidth();
			curh = transition.getDestination().getHeight();
		}
		
		// Shrinking stops at the minimum size, e.g. minWidth 100, curw 150 and factor 0.5 give 75,
		// which is raised to 100.
		double w = Math.max(minWidth, curw * factor);
		double h = Math.max(minHeight, curh * factor);

		// Zoom-in stays enabled while either dimension is above its minimum.
		display.getZoomInEnabled().setEnabled(w != minWidth || h != minHeight);
		
		double extentHeight = extents.getHeight();
		double extentWidth = extents.getWidth();
		// Zoom-out and reset stay enabled while either dimension is still smaller than the
		// extents.
		display.getZoomOutEnabled().setEnabled(!(w >= extentWidth) || !(h >= extentHeight));
		display.getZoomResetEnabled().setEnabled(!(w >= extentWidth) || !(h >= extentHeight));
		
		// When not centring, an unchanged size leaves the box where it is, so the callback runs
		// now.
		if (!center && w == curw && h == curh) {
			if (callback != null) {
				callback.onReady();
			}
			return;
		}
		if (center) {

			CoordBox target = new CoordBox(zoomPoint.getX() - (w/2d), 
					zoomPoint.getY() - (h/2d), w, h);
			setVisibleArea(target, callback);
			
		} else {
			
			// Shifts the origin so zoomPoint keeps its relative place, e.g. curx 100, point x 200,
			// factor 2: (100*2)-100 = 100, new x = 0, and the point stays halfway across the
			// doubled width; the cast truncates toward zero.
			int dx = (int) (((zoomPoint.getX() - curx) * factor) - (zoomPoint.getX() - curx));
			int dy = (int) (((zoomPoint.getY() - cury) * factor) - (zoomPoint.getY() - cury));
			CoordBox target = new CoordBox(curx - dx, cury - dy, w, h);
			setVisibleArea(target, callback);

		}
		
	}
	
	/**
	 * Points already inside need no change; otherwise a factor-1 zoom recentres on the point at
	 * the current size.
	 */
	public void ensureVisible(CoordPoint point, ReadyHandler callback) {
		
		if (!getVisibleArea().contains(point)) {

			zoom(1d, point, true, callback);
			
		} else if (callback != null) {
			
			callback.onReady();
		}
		
	}
	
	/**
	 * Constrains the box passed in, to the given bounds and the minimum view size.
	 */
	public void constrainMinMax(CoordBox coorBox, CoordBox max) {
		coorBox.constrain(max, minWidth, minHeight);		
	}

	public void constrainMinMax(CoordBox coorBox) {
		coorBox.constrain(extents, minWidth, minHeight);
	}


	/**
	 * The box is changed only when grid snapping is switched on; otherwise calls are no-ops.
	 */
	public void snapToGrid(CoordBox coordBox) {

		if (snapViewportToGrid) {
			coordBox.snapToGrid(gridCellWidth, gridCellHeight, 0, 0);
		}

	}
	
	public void snapToGrid(CoordBox coordBox, double momentumX, double momentumY) {
	
		if (snapViewportToGrid) {
			coordBox.snapToGrid(gridCellWidth, gridCellHeight, momentumX, momentumY);
		}
		
	}
	
	public void setVisibleArea(CoordBox target, ReadyHandler callback) {
		setVisibleArea(target, false, true, callback);
	}
	
	public void setVisibleArea(CoordBox target, boolean fromHistory, boolean animate) {
		setVisibleArea(target, fromHistory, animate, null);
	}
	
	/**
	 * Sets the visible area, fires a change viewport event.
	 * 
	 * @param target the new visible area
	 * @param fromHistory whether or not this is the result of a history start
	 * @param animate whether or not to animate 
	 */
	public void setVisibleArea(CoordBox target, boolean fromHistory, boolean animate, ReadyHandler callback) {
		
		// Without extents there is nothing to clamp or measure disclosure against, so the target
		// is stored directly and no event fires.
		if (extents == null) {
			setViewport(target);
			setVisibleArea(target);
			if (callback != null) {
				callback.onReady();
			}
			return;			
		}

		
		// Works on a new box so the caller's target is not snapped or clamped.
		CoordBox newVisibleArea = new CoordBox(target);
		snapToGrid(newVisibleArea);
		constrainMinMax(newVisibleArea);
		// The disclosure level comes from the box's area relative to the extents, then is held to
		// the base..max range.
		int disclosure = disclosureConsts.areaToDisclosure(newVisibleArea, extents);
		DisclosureRange range = new DisclosureRange(0, disclosure);
		range.constrain(disclosureConsts.getBaseDisclosure(), disclosureConsts.getMaxDisclosure());
		
		// When the level was clamped, the box is grown to a square of the area for the clamped
		// level, split evenly each side: e.g. width 300 with target side 400 gives dx 50.
		if (disclosure != range.getEnd()) {
			long area = disclosureConsts.disclosureToArea(range.getEnd(), extents);
			int width = (int)Math.sqrt(area);
			if (width != newVisibleArea.getWidth()) {
				int height = width; // todo area/width should -> height
				double dx = (width - newVisibleArea.getWidth()) / 2d;
				double dy = (height - newVisibleArea.getHeight()) / 2d;
				newVisibleArea.grow(dx, dy);
			}
		}
		
		// Growing can push the box past the extents, so it is clamped again.
		constrainMinMax(newVisibleArea);
		// Applied after the area adjustment, so the override changes only the reported range, not
		// the box.
		if (disclosureEnd != 0) {
			range.setEnd(disclosureEnd);
		}
		
		// A request matching the current state fires no event and leaves any pending callback in
		// place.
		if (newVisibleArea.equals(visibleArea) && range.equals(disclosureRange)) {
			if (callback != null) {
				callback.onReady();
			}
			return;
		}
		
		animationCallback = callback;
		// set the viewport to be slightly larger
		CoordBox newViewport = new CoordBox(newVisibleArea);
		// The model's own viewport and visible-area fields stay as they were; only the event
		// carries the new values.
		newViewport.scale(viewportBufferRatio);
		eventBus.fireEvent(new ChangeViewportEvent(newViewport, newVisibleArea, range, fromHistory, animate));
	}
	
	public DisclosureConstants getDisclosureConsts() {
		return disclosureConsts;
	}

	public void setDisclosureConsts(DisclosureConstants disclosureConsts) {
		this.disclosureConsts = disclosureConsts;
	}

	public DisclosureRange getDisclosureRange() {
		return disclosureRange;
	}

	public void setDisclosureRange(DisclosureRange disclosureRange) {
		this.disclosureRange = disclosureRange;
	}

	public CoordBox getExtents() {
		return extents;
	}

	public void setExtents(CoordBox extents) {
		this.extents = new CoordBox(extents);
	}

	public CoordBox getViewport() {
		return viewport;
	}

	public void setViewport(CoordBox viewport) {
		this.viewport = new CoordBox(viewport);
	}

	public CoordBox getVisibleArea() {
		return visibleArea;
	}

	public void setVisibleArea(CoordBox visibleArea) {
		this.visibleArea = new CoordBox(visibleArea);
	}

	public ViewportTransition getActiveTransition() {
		return transition;
	}

	/**
	 * transition must be non-null here; after clearing, zoom works from visibleArea again.
	 */
	public void cancelTransition() {
		transition.cancel();
		transition = null;
	}
	
	/**
	 * Recorded before starting, so zoom sees the transition as soon as it begins.
	 */
	public void startTransition(ViewportTransition transition) {
		this.transition = transition;
		transitionController.start(transition);
	}
	
}
