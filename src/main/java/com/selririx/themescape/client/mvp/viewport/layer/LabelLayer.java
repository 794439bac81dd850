/*
 * Draws map labels as text shapes on the viewport graphics and lets the user edit them in place
 * while the mouse is in label-edit mode. Viewport events start stamped queries against the label
 * collection; each result is either held until the viewport change completes or applied at once,
 * and shapes are cached per label and shown or hidden. A click on a label hides its shape and
 * overlays a text area. Blur, resize, an outside click or an over-long line ends the edit, which
 * runs as an undoable command that saves the text and rebuilds the shape's lines. One shared ring
 * marks the highlighted label.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.command.CommandCallback;
import com.selririx.themescape.client.command.CommandManager;
import com.selririx.themescape.client.command.UndoableCommand;
import com.selririx.themescape.client.event.ChangeViewportEvent;
import com.selririx.themescape.client.event.ChangeViewportHandler;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.ViewportChangedEvent;
import com.selririx.themescape.client.event.ViewportChangedHandler;
import com.selririx.themescape.client.graphics.Graphics;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.ModelChangedEvent;
import com.selririx.themescape.client.model.ModelChangedHandler;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;
import com.selririx.themescape.shared.DisclosureRange;
import com.selririx.themescape.shared.LabelDTO;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * One shared instance handles both halves of a viewport move: ChangeViewport starts a query and
 * ViewportChanged applies it, coordinated through pendingViewportChanged.
 */
@Singleton
public class LabelLayer extends AbstractLayer implements ChangeViewportHandler,
		ViewportChangedHandler {

	private static Logger logger = Logger
			.getLogger(LabelLayer.class.getName());

	//regular fields	
	private final CommandManager commandManager;
	private final UIMessages messages;
	private final Resources rc;
	private final Preferences prefs;
	/**
	 * Source of label DTOs, used both for visible-window queries and for saving edited text.
	 */
	private final DTOCollection<LabelDTO> labels;
	private final Resources resources;
	/**
	 * One hidden overlay ring reused for whichever label is highlighted; highlightMouseOverItem
	 * moves and resizes it.
	 */
	private final CircleShape highlightedCircle;
	private final int peakLabelZIndex;
	private final int regionLabelZIndex;

	/**
	 * Named settings used for newly created shapes; the preferences handler later overwrites the
	 * weights and fonts with preference values.
	 */
	@Inject @Named("plw") private String peakLabelWeight;
	@Inject @Named("rlw") private String regionLabelWeight;
	@Inject @Named("plf") private String peakLabelFont;
	@Inject @Named("rlf") private String regionLabelFont;
	/**
	 * Passed to String.split, so it is read as a regular expression; it divides a label's text
	 * into display lines.
	 */
	@Inject @Named("lls") private String labelLineSeparator = ":";
	/**
	 * When false, onBind returns at once, so the layer never subscribes to viewport events or
	 * queries labels.
	 */
	@Inject @Named("rll") private boolean render = true;
	/**
	 * extractLines drops any line whose parsed [Score=...] value is below this.
	 */
	@Inject @Named("mls") private double minLabelScore = 0.0;
	/**
	 * Non-zero replaces the disclosure range with 0..this value, only for the first query issued
	 * in onBind.
	 */
	@Inject @Named("lde") private int labelDisclosureEnd = 0;
	/**
	 * When false, the editor shows each line with its score suffix cut off.
	 */
	@Inject @Named("sls") private boolean showLabelScore = false;
	
	/**
	 * Query results held back while a requested viewport change is in flight; onViewportChanged
	 * applies and clears them.
	 */
	private List<LabelDTO> viewportLabels;
	/**
	 * Labels currently shown; null until the first result is applied, which the mouse and
	 * preference handlers check.
	 */
	private List<LabelDTO> visibleLabels;
	/**
	 * Every label ever shown keeps its shape here; labels leaving the view only hide their shape,
	 * so the entries persist.
	 */
	private HashMap<LabelDTO, TextShape> labelShapes = new HashMap<LabelDTO, TextShape>();
	private TextArea textEditor;
	private LabelDTO beingEdited;
	private LabelDTO mouseOverItem;
	private LabelDTO highlightedItem;
	/**
	 * Set when a change is requested and cleared once ViewportChangedEvent arrives; decides
	 * whether results wait or apply directly.
	 */
	private boolean pendingViewportChanged;
	/**
	 * Start time of the newest query; each query handler compares it with its own stamp to detect
	 * that it was superseded.
	 */
	private long lastVisibleQueryStamp;
	/**
	 * Scheme colours with brightness folded in, recomputed by updateFontColors.
	 */
	private int peakColorWithBrightness;
	private int regionColorWithBrightness;
	
	private static final int defaultWidth = 20;
	/**
	 * Placeholder line of spaces for labels with no printable lines, so their shape still holds
	 * text.
	 */
	private static final String emptyString = "                     ";

	@Inject
	public LabelLayer(final EventBus eventBus, Resources resources,
			DispatchAsync dispatcher, final ViewportDisplay display,
			MainDisplay mainDisplay, Resources rc, ViewportModel viewport,
			final CommandManager commandManager, UIMessages messages,
			DTOCollection<LabelDTO> labels, final Preferences prefs,
			@Named("ovrzi") int overlayZIndex,
			@Named("plzi") int peakLabelZIndex,
			@Named("rlzi") int regionLabelZIndex) {
		super(eventBus, dispatcher, display, viewport, mainDisplay);
		this.commandManager = commandManager;
		this.messages = messages;
		this.rc = rc;
		this.prefs = prefs;
		this.resources = resources;
		this.labels = labels;
		this.peakLabelZIndex = peakLabelZIndex;
		this.regionLabelZIndex = regionLabelZIndex;

		// Highlight colour for the ring's stroke; the null fill leaves the ring hollow.
		Integer color = toColor(prefs.getColorScheme().HIGHLIGHTED_COLOR());
		Integer fillColor = null;
		highlightedCircle = new CircleShape(overlayZIndex, 0, 0, 0, fillColor,
				color, 2, false, true, false);
		highlightedCircle.setVisible(false);

		peakLabelWeight = prefs.getPeakLabelWeight();
		regionLabelWeight = prefs.getRegionLabelWeight();

		// Added to the graphics once here; later it is only moved and toggled.
		display.getGraphics().add(highlightedCircle);
		updateFontColors();

		// Restyles only the cached shapes of currently visible labels; hidden shapes are not
		// touched.
		eventBus.addHandler(PreferencesChangedEvent.TYPE,
				new PreferencesChangedEvent.Handler() {
					@Override
					public void onPreferencesChanged(PreferencesChangedEvent event) {
						Integer color = toColor(prefs.getColorScheme()
								.HIGHLIGHTED_COLOR());
						updateFontColors();
						highlightedCircle.setStrokeColor(color);

						peakLabelWeight = prefs.getPeakLabelWeight();
						regionLabelWeight = prefs.getRegionLabelWeight();
						peakLabelFont = prefs.getPeakLabelFont();
						regionLabelFont = prefs.getRegionLabelFont();

						if (visibleLabels == null) {
							return;
						}
						for (LabelDTO dto : visibleLabels) {
							TextShape shape = labelShapes.get(dto);
							if (shape != null) {
								// Only peak labels are re-split, so a changed peak line limit
								// takes effect; region shapes keep their lines.
								if (dto.isPeak()) {
									String[] lines = extractLines(dto);
									shape.setLines(lines);
								}
								shape.setSize(dto.isPeak() ? prefs
										.getPeakLabelSize() : prefs
										.getRegionLabelSize());
								shape.setFillColor(dto.isPeak() ? peakColorWithBrightness
										: regionColorWithBrightness);

								shape.setFont(dto.isPeak() ? prefs
										.getPeakLabelFont() : prefs
										.getRegionLabelFont());

								shape.setWeight(dto.isPeak() ? prefs
										.getPeakLabelWeight() : prefs
										.getRegionLabelWeight());
							}
						}
					}
				});
	}//LabelLayer()

	/**
	 * Brightness is divided by 10 to give an alpha, e.g. 7 becomes 0.7, which is folded into the
	 * scheme colour as one colour code.
	 */
	private void updateFontColors() {
		float peakAlpha = (float) (prefs.getPeakLabelBrightness() / 10d);
		float regionAlpha = (float) (prefs.getRegionLabelBrightness() / 10d);

		Integer peakColor = toColor(prefs.getColorScheme().PEAK_LABEL_COLOR());
		Integer regionColor = toColor(prefs.getColorScheme()
				.REGIONAL_LABEL_COLOR());

		peakColorWithBrightness = GraphicsUtils.toColorCode(
				peakColor.intValue(), peakAlpha);
		regionColorWithBrightness = GraphicsUtils.toColorCode(
				regionColor.intValue(), regionAlpha);
	}//updateFontColors()

	/**
	 * Subscribes to viewport events, issues the first query if a window already exists, and ends
	 * any open edit on resize, because the editor sits at fixed pixel offsets that would no longer
	 * match its label.
	 */
	@Override
	void onBind() {
	    if(!render)
	        return;
	    
		eventBus.addHandler(ChangeViewportEvent.TYPE, this);
		eventBus.addHandler(ViewportChangedEvent.TYPE, this);

		labels.addModelChangedHandler(new ModelChangedHandler<LabelDTO>() {
			@Override
			public void onModelChanged(ModelChangedEvent<LabelDTO> event) {				
			}
		});

		// A query needs both a window and a disclosure range.
		if (viewport.getViewport() != null
				&& viewport.getDisclosureRange() != null) {
			DisclosureRange dr = viewport.getDisclosureRange();
			if (labelDisclosureEnd != 0) {
				dr = new DisclosureRange(0, labelDisclosureEnd);
			}
			queryVisibleLabes(viewport.getViewport(), dr);
		}

		display.getResize().addResizeHandler(new ResizeHandler() {
			@Override
			public void onResize(ResizeEvent event) {
				finishEditing();
			}
		});
	}//onBind()

	/**
	 * Keeps the editor inside the visible area by converting its edges to map coordinates and
	 * comparing them with that area; when nothing overflows, negative margins of half its size
	 * centre it on the label.
	 */
	private void adjustEditor(Element elem, final CoordPoint viewPt) {

		String[] lines = textEditor.getText().split("\n");
		int maxLen = 0;
		for (String line : lines) {
			if (line.length() > maxLen) {
				maxLen = line.length();
			}
		}

		int leftEdge = leftEdge(viewPt.getX(), elem.getClientWidth());
		int rightEdge = rightEdge(viewPt.getX(), elem.getClientWidth());
		int bottomEdge = bottomEdge(viewPt.getY(), elem.getClientHeight());
		int topEdge = topEdge(viewPt.getY(), elem.getClientHeight());

		// Left overflow pins the box to the container's left edge and drops the horizontal
		// centring margin.
		if (leftEdge < viewport.getVisibleArea().getX()) {
			elem.getStyle().setLeft(0.0, Style.Unit.PT);
			elem.getStyle().setMarginLeft(0.0, Style.Unit.PT);
			elem.getStyle().setMarginTop(-elem.getOffsetHeight() / 2,
					Style.Unit.PX);

		} else if (rightEdge > viewport.getVisibleArea().getMaxX()) {
			// Right overflow places the box so its right side meets the visible area's right edge,
			// converted back to view pixels.
			double newXPosition = viewport.getVisibleArea().getMaxX() - 
					elem.getClientWidth();
			CoordPoint coordPoint = new CoordPoint(newXPosition, viewPt.getY());
			elem.getStyle().setLeft(
					display.getGraphics().toView(coordPoint).getRoundedX(),
					Style.Unit.PX);

			elem.getStyle().setMarginTop(-elem.getOffsetHeight() / 2,
					Style.Unit.PX);

		} else {
			// Centring example: a 100px-wide, 40px-tall box gets margins of -50px left and -20px
			// top, so its middle sits on the label point.
			elem.getStyle().setMarginLeft(-elem.getOffsetWidth() / 2,
					Style.Unit.PX);
			elem.getStyle().setMarginTop(-elem.getOffsetHeight() / 2,
					Style.Unit.PX);
		}

		// Bottom overflow moves the box up so it ends at the visible area's bottom.
		if (bottomEdge > viewport.getVisibleArea().getMaxY()) {
			
			double newYPosition = viewport.getVisibleArea().getMaxY() -
					elem.getClientHeight();
			CoordPoint coordPoint = new CoordPoint(0.0, newYPosition);
			elem.getStyle().setTop(
					display.getGraphics().toView(coordPoint).getRoundedY(),
					Style.Unit.PX);

		} else if (topEdge < viewport.getVisibleArea().getY()) {
			// Top overflow shifts the box 25px below its centred position.
			elem.getStyle().setMarginTop(-elem.getOffsetHeight() / 2 + 25,
					Style.Unit.PX);
		}
		elem.getStyle().setTextAlign(Style.TextAlign.CENTER);

		// One spare row beyond the current lines, e.g. 3 lines show 4 rows.
		textEditor.setVisibleLines(lines.length + 1);
	}//adjustEditor()

	/**
	 * Each edge helper turns a view-space edge of a box centred on the point into a rounded map
	 * coordinate.
	 */
	private int leftEdge(double x, double width) {
		CoordPoint coordPoint = new CoordPoint(x - width / 2, 0);
		return display.getGraphics().toCoord(coordPoint)
				.getRoundedX();
	}

	private int rightEdge(double x, double width) {
		CoordPoint coordPoint = new CoordPoint(x + width / 2, 0);
		return display.getGraphics().toCoord(coordPoint)
				.getRoundedX();
	}

	/**
	 * Unlike the other edges, uses the full height plus 25px below y.
	 */
	private int bottomEdge(double y, double height) {
		CoordPoint coordPoint = new CoordPoint(0, y + (height + 25));
		return display.getGraphics().toCoord(coordPoint)
				.getRoundedY();
	}
	
	private int topEdge(double y, double height) {
		CoordPoint coordPoint = new CoordPoint(0, y - height / 2);
		return display.getGraphics().toCoord(coordPoint)
				.getRoundedY();
	}
	
	/**
	 * Builds a shape's display lines: splits the text, takes at most the preference line limit of
	 * tokens, strips a [Score=...] suffix, and drops low-score or empty lines. Example with
	 * minLabelScore 0.5: "alpha [Score=0.4]:beta" gives ["beta"].
	 */
	private String[] extractLines(LabelDTO label) {
		List<String> lines = new ArrayList<String>();

		int maxLines = label.isPeak() ? prefs.getMaxPeakLabelLines() : prefs
				.getMaxRegionLabelLines();

		String[] tokens = label.getText().split(labelLineSeparator);
		// The limit counts raw tokens, so dropped or empty tokens leave fewer lines than the
		// limit.
		int n = Math.min(maxLines, tokens.length);
		for (int i = 0; i < n; ++i) {
			String line = tokens[i].trim();

			int scorePos = line.indexOf("[Score=");
			if (scorePos != -1) {

				float score;
				try {
					// Takes the text between "[Score=" (7 characters) and the last character: "x
					// [Score=0.8]" yields "0.8".
					String token = line.substring(scorePos + 7,
							line.length() - 1);
					score = Float.parseFloat(token);
				} catch (NumberFormatException e) {
					// An unparseable or too-short score becomes NaN; NaN < minLabelScore is false,
					// so such a line is kept with its marker stripped.
					score = Float.NaN;
				} catch (IndexOutOfBoundsException e) {
					score = Float.NaN;
				}
				if (score < minLabelScore) {
					continue;
				}
				line = line.substring(0, scorePos).trim();
			}

			if (line.length() != 0) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[] {});
	}

	/**
	 * Shows the cached shape of each label in the new list and creates and caches a shape for each
	 * unseen one. It then hides shapes of previously visible labels missing from the new list, and
	 * the new list becomes visibleLabels.
	 */
	private void updateVisibleShapes(List<LabelDTO> newVisibleLabels) {
		Set<LabelDTO> visibleSet = new HashSet<LabelDTO>();
		for (LabelDTO label : newVisibleLabels) {
			visibleSet.add(label);

			TextShape shape = labelShapes.get(label);
			if (shape != null) {
				shape.setVisible(true);
				// Reapplies the current brightness colour, which may have changed while the shape
				// was hidden.
				shape
						.setFillColor(label.isPeak() ? peakColorWithBrightness
								: regionColorWithBrightness);
			} else {
				String[] lines = extractLines(label);
				int maxLines = label.isPeak() ? prefs.getMaxPeakLabelLines()
						: prefs.getMaxRegionLabelLines();
				// No lines left, e.g. every line filtered by score, gives maxLines placeholder
				// lines, so the label keeps a shape that can be clicked and edited.
				if (lines.length == 0) {
					lines = new String[maxLines];
					for (int i = 0; i < maxLines; ++i) {
						lines[i] = emptyString; 
					}
				}
				if (label.isPeak()) {
					shape = new TextShape(peakLabelZIndex,
							peakColorWithBrightness, lines, peakLabelFont,
							peakLabelWeight, prefs.getPeakLabelSize(), label
									.getX(), label.getY(),
							Shape.Alignment.CENTER);
				} else {
					shape = new TextShape(regionLabelZIndex,
							regionColorWithBrightness, lines, regionLabelFont,
							regionLabelWeight, prefs.getRegionLabelSize(),
							label.getX(), label.getY(), Shape.Alignment.CENTER);
				}
				display.getGraphics().add(shape);
				labelShapes.put(label, shape);
			}
		}

		// Null on the first call, when nothing was shown before.
		if(visibleLabels != null){
		    for (LabelDTO label : visibleLabels) {
		        if (!visibleSet.contains(label)) {
		            Shape shape = labelShapes.get(label);
		            shape.setVisible(false);
		        }
		    }
		}
		visibleLabels = newVisibleLabels;
	}//updateVisibleShapes()

	@Override
	public void onChangeViewport(ChangeViewportEvent event) {
		// Results of this query are parked until onViewportChanged, so labels switch together with
		// the viewport.
		pendingViewportChanged = true;
		queryVisibleLabes(event.getViewportWindow(), event.getDisclosureRange());
	}

	@Override
	public void onViewportChanged(ViewportChangedEvent event) {
		// A pending flag means this change was requested here; otherwise the viewport moved
		// without a request and the model's current window is queried.
		if (pendingViewportChanged) {
			// Null if the query has not answered yet; its result will then find the flag cleared
			// and apply directly.
			if (viewportLabels != null) {
				updateVisibleShapes(viewportLabels);
				viewportLabels = null;
			}
			pendingViewportChanged = false;

		} else {
			queryVisibleLabes(viewport.getViewport(), viewport
					.getDisclosureRange());
		}
	}//onViewportChanged()

	private void queryVisibleLabes(CoordBox window, DisclosureRange disclosure) {
		lastVisibleQueryStamp = System.currentTimeMillis();
		labels.queryVisibleItems(window, disclosure, true, mainDisplay,
				new QueryHandler<LabelDTO>() {
					// Captured at creation; any later query raises lastVisibleQueryStamp, which
					// makes this handler ignore both its result and its error.
					private long queryStamp = lastVisibleQueryStamp;

					@Override
					public void onResult(List<LabelDTO> results) {
						if (isCancelled()) {
							return;
						}

						if (pendingViewportChanged) {
							viewportLabels = results;
						} else {
							updateVisibleShapes(results);
						}
					}
					@Override
					public void onFailure(Throwable e) {
						if (isCancelled()) {
							return;
						}
						logger.log(Level.SEVERE,
								"Failed to query id range", e);
						eventBus.fireEvent(new ServerErrorEvent(e));
					}

					// a newer query supersedes this one
					@Override
					public boolean isCancelled() {
						return lastVisibleQueryStamp > queryStamp;
					}
				});
	}//queryVisibleLabes()

	/**
	 * Converts the map point to absolute page pixels using the graphics widget's page offset, then
	 * tests it against the element's absolute box with the right and bottom edges exclusive.
	 */
	private boolean isInside(LabelDTO label, CoordPoint coord, Element elem) {
		Graphics g = display.getGraphics();
		CoordPoint viewPt = g.toView(coord);
		double x = viewPt.getX() + g.asWidget().getAbsoluteLeft();
		double y = viewPt.getY() + g.asWidget().getAbsoluteTop();
		return x >= elem.getAbsoluteLeft() && x < elem.getAbsoluteRight()
				&& y >= elem.getAbsoluteTop() && y < elem.getAbsoluteBottom();
	}

	/**
	 * Hides the label's shape and overlays a text area at the label's position, holding one row
	 * per colon-separated part. Key-up enforces line length and repositions the box, and blur
	 * finishes the edit.
	 */
	private void editLabel(final LabelDTO label) {
		beingEdited = label;
		final Shape labelShape = labelShapes.get(label);
		labelShape.setVisible(false);

		textEditor = new TextArea();
		textEditor.getElement().setAttribute("wrap", "off");

		if (label.isPeak()) {
			textEditor.setStyleName(resources.style().peakLabel());
		} else {
			textEditor.setStyleName(resources.style().regionLabel());
		}

		textEditor.addStyleName(resources.style().labelEditor());

		Graphics g = display.getGraphics();
		final CoordPoint viewPt = g.toView(label.getCoord());
		// Re-expresses the graphics-widget point relative to the viewport display by subtracting
		// the offset between the two widgets' page positions.
		double clientX = viewPt.getX()
				- (display.asWidget().getAbsoluteLeft() - g.asWidget()
						.getAbsoluteLeft());
		double clientY = viewPt.getY()
				- (display.asWidget().getAbsoluteTop() - g.asWidget()
						.getAbsoluteTop());
		textEditor.getElement().getStyle().setLeft(clientX, Style.Unit.PX);
		textEditor.getElement().getStyle().setTop(clientY, Style.Unit.PX);
		textEditor.getElement().getStyle().setFontSize(
				label.isPeak() ? prefs.getPeakLabelSize() : prefs
						.getRegionLabelSize(), Style.Unit.PX);
		// Splits on a literal colon and, unlike extractLines, keeps low-score and over-limit
		// lines.
		String[] lines = label.getText().trim().split(":");
		int max = 0;
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			if (!showLabelScore) {
				int scorePos = line.indexOf("[Score=");
				if (scorePos != -1) {
					line = line.substring(0, scorePos).trim();
				}
			}
			if (line.length() > max)
				max = line.length();
			if (sb.length() != 0)
				sb.append("\n");
			sb.append(line);
		}
		// All-blank text shows the placeholder at the default 20 columns; otherwise width follows
		// the longest line, capped at 40, e.g. lines of 12 and 55 characters give 40.
		if(sb.toString().trim().isEmpty()){
		    textEditor.setText(sb.append(emptyString).toString());
		    textEditor.setCharacterWidth(defaultWidth);
		}else{           
		    textEditor.setText(sb.toString());
		    textEditor.setCharacterWidth(Math.min(40, max));
		}
		textEditor.setVisibleLines(lines.length + 1);

		// Wrapped in its own panel, which destroyTextEditor removes along with the editor.
		AbsolutePanel container = new AbsolutePanel();
		container.add(textEditor);

		display.getViewportPanel().add(container);

		adjustEditor(textEditor.getElement(), viewPt);

		textEditor.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				if(event.getNativeKeyCode() == 27)  // ESCAPE KEY CODE
				    return;
				setLineLimits();
				// A line past the limit ends the edit, and the editor is gone.
				if (textEditor != null)
					adjustEditor(textEditor.getElement(), viewPt);
			}
		});

		textEditor.addBlurHandler(new BlurHandler() {
			public void onBlur(BlurEvent event) {
				finishEditing();
			}
		});

		// Focus is deferred until the browser has attached the new element; the null check covers
		// an edit that ended before the deferred call runs.
		Scheduler.get().scheduleDeferred(new Command() {
			@Override
			public void execute() {
				if (textEditor != null) {
					textEditor.setFocus(true);
				}
			}
		});
	}//editLabel()
	
	/**
	 * Cuts the first line longer than 64 characters down to 63 and writes every line back followed
	 * by a newline, then ends the edit at once; lines after the first long one are not checked.
	 */
	private void setLineLimits(){
	    String[] lines = textEditor.getText().split("\n");
	    boolean isLineExceeded = false;
	    if(lines.length > 0){
	        for(int i = 0; i < lines.length; i++){
	            if(lines[i].length() > 64){
	                lines[i] = lines[i].substring(0, 63);
	                isLineExceeded = true;
	                break;
	            }                
	        }
	        if(isLineExceeded){
	           StringBuilder sb = new StringBuilder();
	           for(String line : lines){
	               sb.append((line + "\n"));
	           }
	           textEditor.setText(sb.toString());

	           isLineExceeded = false;

	           // Finish editing.
	           finishEditing();
	        }
	    }
	}//setLineLimits()
	

	private void finishEditing() {
		if (textEditor == null || beingEdited == null)
			return;

		// Newlines become the colon separator and carriage returns are dropped, so
		// "North\r\nSouth" is saved as "North:South".
		final String newText = textEditor.getText().replaceAll("\r", "")
				.replaceAll("\n", ":");
		// The shape is fetched before the editor goes, since destroyTextEditor re-shows it.
		final Shape labelShape = labelShapes.get(beingEdited);
		destroyTextEditor(labelShape);
		ThemescapeAnalytics.trackEvent("di-themescape-map", "label-edited");
		if (newText.length() == 0) {
			ThemescapeAnalytics.trackEvent("di-themescape-map", "label-deleted");
		}
		// The command's fields are set now, before beingEdited is cleared below: the label, its
		// text before saving, and the visible area, so undo restores both the text and the view.
		commandManager.execute(new UndoableCommand() {
			LabelDTO label = beingEdited;
			String oldText = label.getText();
			CoordBox oldViewport = viewport.getVisibleArea();

			@Override
			public String name() {
				return messages.editLabel();
			}

			@Override
			public void undo(CommandCallback callback) {
				saveLabel(label, oldText, callback);
				viewport.setVisibleArea(oldViewport, false, true);
			}

			@Override
			public void execute(CommandCallback callback) {
				saveLabel(label, newText, callback);
				viewport.setVisibleArea(oldViewport, false, true);
			}
		}, null);

		// Cleared only after the command has captured the label.
		beingEdited = null;
	}//finishEditing()

	/**
	 * Removes the wrapping panel and the editor and re-shows the hidden shape; the null textEditor
	 * then stops the key-up and deferred-focus handlers.
	 */
	private void destroyTextEditor(final Shape labelShape) {
		textEditor.getParent().removeFromParent();
		textEditor.removeFromParent();
		labelShape.setVisible(true);
		textEditor = null;
	}

	/**
	 * Sets the text on the DTO before the save and puts the old text back on failure. On success
	 * it rebuilds the shape's lines with the same placeholder rule as updateVisibleShapes, then
	 * reports success.
	 */
	private void saveLabel(final LabelDTO label, String text,
			final CommandCallback callBack) {
		final String oldText = label.getText();
		label.setText(text);

		labels.save(label, display, new QueryHandler<LabelDTO>() {
			@Override
			public void onFailure(Throwable e) {
				label.setText(oldText);
				callBack.onFailure(e);
			}

			@Override
			public void onResult(List<LabelDTO> results) {
				TextShape shape = labelShapes.get(label);
				String[] lines = extractLines(label);
				int maxLines = label.isPeak() ? prefs.getMaxPeakLabelLines()
						: prefs.getMaxRegionLabelLines();
				if (lines.length == 0) {
					lines = new String[maxLines];
					for (int i = 0; i < maxLines; ++i) {
						lines[i] = emptyString;
					}
				}
				shape.setLines(lines);
				callBack.onSuccess(null);
			}

			@Override
			public boolean isCancelled() {
				// Never cancelled, so every save result updates the shape.
				return false;
			}
		});
	}//saveLabel()

	@Override
	public boolean onClick(CoordPoint coord) {
		if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.LABEL_EDIT) {
			return false;
		}

		if (textEditor != null && beingEdited != null
				&& !isInside(beingEdited, coord, textEditor.getElement())) {
			finishEditing();
		}

		if (visibleLabels == null) {
			return true;
		}
		for (LabelDTO label : visibleLabels) {
			Shape labelShape = labelShapes.get(label);
			// Skips hidden shapes and shapes not attached to a display.
			if (!labelShape.isVisible() || labelShape.getDisplay() == null) {
				continue;
			}

			if (labelShape.getDisplay().coordWithinBounds(labelShape,
					coord.getRoundedX(), coord.getRoundedY())) {
				mouseOverItem = label;
				highlightMouseOverItem(coord);
				editLabel(label);
				return true;
			}
		}
		return true;
	}//onClick()

	@Override
	public boolean onMouseMove(CoordPoint coord, boolean shift, boolean ctrl,
			boolean alt) {
		if (display.getMouseMode().getValue() != ViewportDisplay.MouseMode.LABEL_EDIT) {
			return false;
		}

		if (visibleLabels == null) {
			return false;
		}
		for (LabelDTO label : visibleLabels) {
			Shape labelShape = labelShapes.get(label);
			if (!labelShape.isVisible() || labelShape.getDisplay() == null) {
				continue;
			}

			if (labelShape.getDisplay().coordWithinBounds(labelShape,
					coord.getRoundedX(), coord.getRoundedY())) {
				display.getCursorStyle().setValue(rc.style().cursorText());
				if (beingEdited == null) {
					mouseOverItem = label;
				} else {
					mouseOverItem = beingEdited;
				}
				return true;
			}
		}

		// While an edit is open, a move off every label is still consumed and the cursor is reset.
		if (beingEdited != null) {
			display.getCursorStyle().setValue(null);
			mouseOverItem = beingEdited;
			return true;
		}

		mouseOverItem = null;
		return false;
	}//onMouseMove()

	@Override
	public void onMouseOut() {
		// An edit in progress keeps its label as the mouse-over item.
		super.onMouseOut();
		mouseOverItem = beingEdited;
	}

	@Override
	public void unhighlightItems() {
		if (highlightedItem != null) {
			Shape labelShape = labelShapes.get(highlightedItem);
			Integer color = highlightedItem.isPeak() ? peakColorWithBrightness
					: regionColorWithBrightness;
			labelShape.setFillColor(color);
		}
		highlightedItem = null;
		highlightedCircle.setVisible(false);
		display.hideTooltip(true);
	}//unhighlightItems()

	@Override
	public Object getMouseOverItem() {
		return mouseOverItem;
	}

	@Override
	public void highlightMouseOverItem(CoordPoint coord) {
		if (highlightedItem == mouseOverItem) {
			return;
		}

		if (highlightedItem != null) {
			unhighlightItems();
		}

		highlightedItem = mouseOverItem;
		if (highlightedItem != null) {
			Shape labelShape = labelShapes.get(highlightedItem);
			labelShape.setFillColor(toColor(prefs.getColorScheme()
					.HIGHLIGHTED_COLOR()));

			highlightedCircle.setX(highlightedItem.getX());
			highlightedCircle.setY(highlightedItem.getY());
			highlightedCircle.setRadius(highlightedItem.getRadius());
			highlightedCircle.setVisible(true);
		}
	}//highlightMouseOverItem()	
}//class LabelLayer
