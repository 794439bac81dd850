/*
 * GWT view for the map viewport, built from a UiBinder template and injected as a singleton.
 * Pointer and key handlers all attach to the glass overlay, while drawing goes to the graphics
 * widget. For raster graphics the graphics widget is laid out larger than its panel by
 * viewportBufferRatio, and every viewport box written or read is scaled by that ratio. The resize
 * panel triggers updateSize, which repositions a visible tooltip, fires ResizeEvent and then polls
 * every 100 ms until the size stops changing. All tooltips share one popup whose content and close
 * handler are replaced on each showTooltip.
 */
package com.selririx.themescape.client.mvp.viewport;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasResizeHandlers;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.graphics.GlassWidget;
import com.selririx.themescape.client.graphics.Graphics;
import com.selririx.themescape.client.graphics.GraphicsWidget;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.widget.HasMultiWidgetVisibility;
import com.selririx.themescape.client.widget.HasTextTitleAdapter;
import com.selririx.themescape.client.widget.HasValueAdapter;
import com.selririx.themescape.client.widget.HasValueToggleButtonAdapter;
import com.selririx.themescape.client.widget.ResizeFiringLayoutPanel;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import java.util.TreeSet;

@Singleton
public class ViewportView extends ViewImpl implements ViewportDisplay, HasResizeHandlers {

	interface MyUiBinder extends UiBinder<Widget, ViewportView> { }

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * Marked as provided, so the template uses this injected instance. The constructor must assign
     * it before createAndBindUi runs.
     */
    @UiField(provided = true)
    Resources res;

    @UiField Panel rootPanel;
    @UiField Panel selectionModePanel;
    @UiField LayoutPanel viewportPanel;
    @UiField ResizeFiringLayoutPanel resizePanel;
	@UiField GlassWidget glass;
	@UiField Image loadingAnimation;
	@UiField GraphicsWidget graphics;
	@UiField PushButton zoomin;
	@UiField PushButton zoomout;
	@UiField PushButton zoomreset;
	@UiField ToggleButton navModeTool;
	@UiField ToggleButton simpleSelTool;
	@UiField ToggleButton freeSelTool;
	@UiField ToggleButton labelEditTool;
	@UiField PushButton undoTool;
	@UiField PushButton redoTool;
	@UiField Label debugLabel;
	@UiField Label titleLabel;
	@UiField AbsolutePanel invisbleContainer;

	/**
	 * Pixel offsets of the tooltip from its target point.
	 */
	private final int tooltipLeftDelta = 5;
	private final int tooltipTopDelta = 10;
	/**
	 * Extra upward shift, together with docParticleSize, applied when the tooltip flips above its
	 * target.
	 */
	private final int tooltipBorderDelta = 24;
	private final int docParticleSize;

	/**
	 * The constructor argument true turns on auto-hide. This single popup is reused for every
	 * tooltip.
	 */
	private final DecoratedPopupPanel tooltipPanel = new DecoratedPopupPanel(true);
	private final SimplePanel tooltipContent = new SimplePanel();

	private final HasValue<MouseMode> mouseMode;

	/**
	 * Factor by which the raster graphics surface exceeds the visible panel; 1 gives no margin.
	 */
	private final double viewportBufferRatio;

	private Image tooltipArrowLeft;
	private Image tooltipArrowRight;
	private CoordPoint tooltipTarget;
	private TreeSet<String> cursorStyles;
	private HasValue<String> cursorStyle;
	/**
	 * Nesting depth of startProcessing calls; the loading animation shows while it is above zero.
	 */
	private int processingLevel;
	/**
	 * Close handler of the current tooltip, removed before the next tooltip is shown.
	 */
	private HandlerRegistration tooltipCloseRegistration;

	@Inject
	public ViewportView(final Resources resources,
	                    @Named("vbr") double viewportBufferRatio,
	                    @Named("hz") boolean hideZoom,
	                    @Named("dps") int docParticleSize
	) {
        // Must come before createAndBindUi, because the template reads the provided res field.
        this.res = resources;
		this.docParticleSize = docParticleSize;
		initWidget(uiBinder.createAndBindUi(this));

		// calculate the viewport offset for non-SVG implementations
		this.viewportBufferRatio = viewportBufferRatio;

		// Raster graphics get negative insets on each side. With a ratio of 1.5, percent =
		// 100*0.5/2 = 25, so the widget reaches 25% past each edge and is 150% of the panel in
		// each direction.
		if(!graphics.isVectorBased()){
			double percent = 100 * (viewportBufferRatio - 1) / 2;
			viewportPanel.setWidgetLeftRight(graphics, -percent, Style.Unit.PCT, -percent, Style.Unit.PCT);
			viewportPanel.setWidgetTopBottom(graphics, -percent, Style.Unit.PCT, -percent, Style.Unit.PCT);
			// Forcing the layout lets graphics.onResize see the enlarged size at once.
			viewportPanel.forceLayout();
			graphics.onResize();
		}

		resizePanel.addResizeHandler(new ResizeHandler() {
			@Override
			public void onResize(ResizeEvent event) {
				updateSize();
			}
		});

		// Mode values and the four toggle buttons are passed in matching order.
		mouseMode = new HasValueToggleButtonAdapter<MouseMode>(MouseMode.values(), false, null,
				navModeTool, simpleSelTool, freeSelTool, labelEditTool);

		AbsolutePanel tooltipContainer = new AbsolutePanel();
		// Overflow is set visible on both the container and the popup, so absolutely positioned
		// children are not clipped at their bounds.
		tooltipContainer.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
		tooltipContainer.add(tooltipContent);
		glass.setTitle(null);

		tooltipArrowLeft = new Image(resources.leftArrow());
		tooltipArrowLeft.setVisible(false);
		tooltipArrowLeft.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		tooltipArrowRight = new Image(resources.rightArrow());
		tooltipArrowRight.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		tooltipArrowRight.setVisible(false);
		tooltipContainer.add(tooltipArrowLeft);
		tooltipContainer.add(tooltipArrowRight);
		tooltipPanel.setWidget(tooltipContainer);
		tooltipPanel.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
		// Popup animation is turned off on IE8 and lower.
		tooltipPanel.setAnimationEnabled(!BrowserUtils.isIE8orLower());
		tooltipPanel.setAutoHideEnabled(true);

		if(hideZoom){
			zoomin.setVisible(false);
			zoomout.setVisible(false);
			zoomreset.setVisible(false);
		}
		// Zoom in stays enabled while zoom reset and zoom out start disabled. Buttons hidden by
		// hideZoom still get these states.
		zoomreset.setEnabled(false);
		zoomout.setEnabled(false);
	}

	/**
	 * Timing state for the frame rate shown in the debug label.
	 */
	private long lastResizeTime = 0;
	private long fpsTotal = 0;
	private int fpsCounter = 0;
	/**
	 * The gap between calls is shown as a frame rate; e.g. calls 40 ms apart give 1000/40 = 25
	 * fps. A gap over 5000 ms restarts the running average, and the first call only records the
	 * time. Math.max keeps a zero gap from dividing by zero.
	 */
	public void updateSize() {
		long time = System.currentTimeMillis();
		if(lastResizeTime != 0){
			long duration = time - lastResizeTime;
			int fps = (int)(1000 / Math.max(1, duration));
			if(duration > 5000) {
				fpsCounter = 1;
				fpsTotal = fps;
			}else{
				fpsCounter++;
				fpsTotal += fps;
			}
			debugLabel.setText("FPS: " + fps + " Avg:" + (fpsTotal / fpsCounter));
		}
		lastResizeTime = time;

		// update the tooltip position (stays with target point)
		if(tooltipPanel.isVisible() && tooltipTarget != null){
			setTooltipPosition(tooltipPanel.getOffsetWidth(), tooltipPanel.getOffsetHeight());
		}
		// Listeners receive the new size before the graphics widget resizes.
		ResizeEvent.fire(this, asWidget().getOffsetWidth(), asWidget().getOffsetHeight());
		graphics.onResize();

		// keep firing resize events until the size settles
		Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
			// Records the size when scheduled. Every 100 ms the command checks again, refiring and
			// resizing while the size keeps changing, and stops at the first unchanged check. Each
			// updateSize call schedules its own command, so several can run at once.
			int lastWidth = asWidget().getOffsetWidth();
			int lastHeight = asWidget().getOffsetHeight();
			@Override
			public boolean execute() {
				if(asWidget().getOffsetWidth() != lastWidth || asWidget().getOffsetHeight() != lastHeight){
					ResizeEvent.fire(ViewportView.this, asWidget().getOffsetWidth(), asWidget().getOffsetHeight());
					graphics.onResize();
					lastWidth = asWidget().getOffsetWidth();
					lastHeight = asWidget().getOffsetHeight();
				}else{
					return false;
				}
				return true;
			}
		}, 100);
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}
	
	@Override
	public HasClickHandlers getZoomInButton() {
		return zoomin;
	}
	
	@Override
	public HasClickHandlers getZoomOutButton() {
		return zoomout;
	}
	
	@Override
	public HasClickHandlers getZoomResetButton() {
		return zoomreset;
	}
	
	/**
	 * Each call returns a new adapter over the label text.
	 */
	@Override
	public HasValue<String> getDebugLabel() {
		return new HasValueAdapter<String>() {
			@Override
			public String getValue() {
				return debugLabel.getText();
			}
			
			@Override
			public void setValue(String value) {
				debugLabel.setText(value);
			}
		};
	}

	/**
	 * The old tooltip is hidden before its close handler is removed, so that handler still gets
	 * onHide for its own tooltip and never fires for the new one.
	 */
	@Override
	public void showTooltip(CoordPoint target, Widget content, final PopupHandler handler) {
		// hide the current tooltip
		if(tooltipPanel != null) tooltipPanel.hide(true);
		if(tooltipCloseRegistration != null){
			tooltipCloseRegistration.removeHandler();
			tooltipCloseRegistration = null;
		}

		// Kept so updateSize can move the tooltip with its target.
		tooltipTarget = target;
		tooltipContent.clear();
		tooltipContent.add(content);

		// if this doesn't exist skip the callback
		if(handler != null){
			// notify the handler when the popup closes
			tooltipCloseRegistration = tooltipPanel.addCloseHandler(new CloseHandler<PopupPanel>() {
				@Override
				public void onClose(CloseEvent<PopupPanel> event) {
					handler.onHide();
				}
			});
		}

		// The position callback runs before the popup is displayed. onShow is called only after
		// the position has been set.
		tooltipPanel.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				setTooltipPosition(offsetWidth, offsetHeight);
				if(handler != null) handler.onShow();
			}
		});
	}

	/**
	 * Converts the target from graphics coordinates to page pixels. The tooltip flips left of the
	 * target if it would pass the window's right edge, and above the target if it would pass the
	 * bottom. E.g. with target x 900, content 200 wide and a window 1000 wide, 900+5+200 > 1000,
	 * so left becomes 700 and the popup sits at 705.
	 */
	private void setTooltipPosition(int offsetWidth, int offsetHeight) {
		// calculate the possible popup positions
		CoordPoint viewPt = graphics.toView(tooltipTarget);
		int targetLeft = graphics.getAbsoluteLeft() + (int)viewPt.getX();
		int targetTop = graphics.getAbsoluteTop() + (int)viewPt.getY();
		if((targetLeft + tooltipLeftDelta + tooltipContent.getOffsetWidth()) > Window.getClientWidth()){
			targetLeft -= tooltipContent.getOffsetWidth();
		}
		if((targetTop + tooltipTopDelta + tooltipContent.getOffsetHeight()) > Window.getClientHeight()){
			// Moves up by the content height plus docParticleSize and the border allowance, so the
			// tooltip clears the target point.
			targetTop = targetTop - tooltipContent.getOffsetHeight() - (docParticleSize + tooltipBorderDelta);
		}
		tooltipPanel.setPopupPosition(targetLeft + tooltipLeftDelta, targetTop + tooltipTopDelta);
	}

	@Override
	public void hideTooltip(boolean animate) {
		// Hiding fires the close handler that showTooltip registered, if one exists.
		if(tooltipPanel != null) tooltipPanel.hide();
	}

	@Override
	public HasWidgets getRootPanel() {
		return rootPanel;
	}

	@Override
	public HasWidgets getInvisbleContainer() {
		return invisbleContainer;
	}

	/**
	 * Every input handler in this group registers on the glass overlay. If glass is null, null is
	 * returned in place of a registration.
	 */
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return glass != null ? glass.addClickHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
		return glass != null ? glass.addMouseDownHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
		return glass != null ? glass.addMouseUpHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
		return glass != null ? glass.addMouseOutHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
		return glass != null ? glass.addMouseOverHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
		return glass != null ? glass.addMouseMoveHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addMouseWheelHandler(MouseWheelHandler handler) {
		return glass != null ? glass.addMouseWheelHandler(handler) : null;
	}

	@Override
	public HandlerRegistration addDoubleClickHandler(DoubleClickHandler handler) {
		return glass != null ? glass.addDoubleClickHandler(handler) : null;
	}
	@Override
	public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
		return glass != null ? glass.addKeyUpHandler(handler) : null;
	}
	@Override
	public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
		return glass != null ? glass.addKeyDownHandler(handler) : null;
	}
	@Override
	public void focus() {
		if(glass == null) return;
		// Key handlers are on the glass, so it must hold focus to get key events.
		glass.setFocus(true);
	}
	@Override
	public void releaseCapture() {
		if(glass == null) return;
		DOM.releaseCapture(glass.getElement());
	}
	@Override
	public void setCapture() {
		if(glass == null) return;
		// Sends mouse events to the glass until releaseCapture is called.
		DOM.setCapture(glass.getElement());
	}
	/**
	 * Raster graphics hold a box scaled by viewportBufferRatio. Writes scale by the ratio and
	 * reads scale by its inverse; e.g. with ratio 2 a written box is scaled by 2 and scaled by 0.5
	 * when read.
	 */
	@Override
	public HasValue<CoordBox> getViewport() {
		return new HasValueAdapter<CoordBox>() {

			@Override
			public CoordBox getValue() {
				if(graphics.isVectorBased()){
					return graphics.getViewport() != null ? new CoordBox(graphics.getViewport()) : null;
				}
				CoordBox unscaled = new CoordBox(graphics.getViewport());
				unscaled.scale(1 / viewportBufferRatio);
				return unscaled;
			}

			@Override
			public void setValue(CoordBox value) {
				// take a copy of the box, scaled to the buffer for non-vector graphics
				CoordBox newViewport = new CoordBox(value);
				if(!graphics.isVectorBased()){
					newViewport.scale(viewportBufferRatio);
				}
				// Writing a box equal to the current viewport makes no setViewport call.
				if(!newViewport.equals(graphics.getViewport())){
					graphics.setViewport(newViewport);
				}
			}
		};
	}

	@Override
	public int getViewWidth() {
		return viewportPanel.getOffsetWidth();
	}

	@Override
	public int getViewHeight() {
		return viewportPanel.getOffsetHeight();
	}

	@Override
	public void startProcessing() {
		assert processingLevel >= 0;
		if(processingLevel++ == 0){
			loadingAnimation.setVisible(true);
		}
	}

	@Override
	public void stopProcessing() {
		assert processingLevel > 0;
		if(--processingLevel == 0){
			loadingAnimation.setVisible(false);
		}
	}

	/**
	 * Created once and reused. The value is a CSS class name on the glass: setting a new value
	 * removes the previous class first, null leaves no class, and setting the same value again
	 * returns early.
	 */
	@Override
	public HasValue<String> getCursorStyle() {
		if(cursorStyle == null){
			cursorStyle = new HasValueAdapter<String>() {
				@Override
				public void setValue(String value) {
					String oldValue = getValue();
					if(oldValue != null){
						if(oldValue.equals(value)) return;
						glass.removeStyleName(oldValue);
					}
					super.setValue(value);
					if(value != null){
						glass.addStyleName(value);
					}
				}
			};
		}
		return cursorStyle;
	}

	@Override
	public HasValue<MouseMode> getMouseMode() {
		return mouseMode;
	}

	@Override
	public HasVisibility getDebugLabelVisibility() {
		return debugLabel;
	}

	@Override
	public HandlerRegistration addResizeHandler(ResizeHandler handler) {
		// Handlers register on the root widget, which is where fireEvent sends
		// ResizeEvent.fire(this, ...).
		return asWidget().addHandler(handler, ResizeEvent.getType());
	}

	@Override
	public HasResizeHandlers getResize() {
		return this;
	}

	@Override
	public HasText getMapTitle() {
		return titleLabel;
	}

	@Override
	public HasVisibility getZoomVisibility() {
		// A new wrapper over the three zoom buttons on each call.
		return new HasMultiWidgetVisibility(zoomin, zoomout, zoomreset);
	}

	@Override
	public HasVisibility getMouseModeVisibility() {
		return new HasMultiWidgetVisibility(navModeTool, simpleSelTool, freeSelTool, labelEditTool);
	}

	@Override
	public HasVisibility getTitleVisibility() {
		return titleLabel;
	}

	@Override
	public void fireEvent(GwtEvent<?> event) {
		asWidget().fireEvent(event);
	}

	@Override
	public void setInSlot(Object slot, IsWidget content) {
		if(slot == ViewportPresenter.SLOT_SelectionMode){
			selectionModePanel.add(content);
		}
	}

	@Override
	public HasClickHandlers getUndo() {
		return undoTool;
	}

	@Override
	public HasClickHandlers getRedo() {
		return redoTool;
	}

	@Override
	public HasEnabled getUndoEnabled() {
		return undoTool;
	}

	@Override
	public HasEnabled getRedoEnabled() {
		return redoTool;
	}

	@Override
	public HasText getUndoTooltip() {
		// Each call returns a new adapter over the undo button.
		return new HasTextTitleAdapter(undoTool);
	}

	@Override
	public HasText getRedoTooltip() {
		return new HasTextTitleAdapter(redoTool);
	}

	@Override
	public HasWidgets getViewportPanel() {
		return viewportPanel;
	}

	@Override
	public HasEnabled getLabelEditEnabled() {
		return labelEditTool;
	}

	@Override
	public HasEnabled getZoomResetEnabled() {
		return zoomreset;
	}

	@Override
	public HasEnabled getZoomInEnabled() {
		return zoomin;
	}

	@Override
	public HasEnabled getZoomOutEnabled() {
		return zoomout;
	}

}
