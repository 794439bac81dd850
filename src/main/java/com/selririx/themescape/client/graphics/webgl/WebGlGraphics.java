/*
 * Draws the map's coordinate space as a lit 3D terrain on a WebGL canvas, with an ocean plane,
 * text billboards, particle pins and an inverse-filled overlay, and maps view pixels back to map
 * coordinates. asWidget must run first: it builds the control panel, the GL context, the textures
 * and the single shader program that every later pass writes uniforms to. add turns shapes into
 * GPU meshes: a URL image becomes the heightmap and the terrain grid, mixed-case text becomes a
 * label billboard, Particles become point and line meshes, and inverse-filled polygons become
 * overlays. Every change goes through requestAnimationFrame to execute, which calls render; render
 * draws the passes in a fixed order, setting shader mode flags and clearing them again around each
 * one. The pass order is terrain, ocean, labels, particles, then an offscreen pick pass. Camera
 * angles, spin rates and the pickFrameBufferDirty flag are shared by the input handlers, the
 * animation loop and toCoord, which reads the pick buffer.
 */
package com.selririx.themescape.client.graphics.webgl;

import com.google.gwt.animation.client.AnimationScheduler;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.TextMetrics;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ClientBundleWithLookup;
import com.google.gwt.resources.client.ResourceCallback;
import com.google.gwt.resources.client.ResourceException;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.selririx.themescape.client.graphics.AbstractGraphics;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.graphics.shape.CircleShape;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.Particles;
import com.selririx.themescape.client.graphics.shape.PolyShape;
import com.selririx.themescape.client.graphics.shape.Shape;
import com.selririx.themescape.client.graphics.shape.TextShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.resources.scheme.Hills;
import com.selririx.themescape.client.widget.SliderBarVertical;
import com.selririx.themescape.shared.CoordBox;
import com.selririx.themescape.shared.CoordPoint;

import gwt.g3d.client.gl2.GL2;
import gwt.g3d.client.gl2.GL2ContextHelper;
import gwt.g3d.client.gl2.WebGLContextAttributes;
import gwt.g3d.client.gl2.WebGLFramebuffer;
import gwt.g3d.client.gl2.WebGLRenderbuffer;
import gwt.g3d.client.gl2.WebGLTexture;
import gwt.g3d.client.gl2.array.Uint8Array;
import gwt.g3d.client.gl2.enums.BlendingFactorDest;
import gwt.g3d.client.gl2.enums.BlendingFactorSrc;
import gwt.g3d.client.gl2.enums.ClearBufferMask;
import gwt.g3d.client.gl2.enums.DepthFunction;
import gwt.g3d.client.gl2.enums.EnableCap;
import gwt.g3d.client.gl2.enums.FramebufferSlot;
import gwt.g3d.client.gl2.enums.FramebufferTarget;
import gwt.g3d.client.gl2.enums.GetPName;
import gwt.g3d.client.gl2.enums.PixelFormat;
import gwt.g3d.client.gl2.enums.PixelInternalFormat;
import gwt.g3d.client.gl2.enums.PixelType;
import gwt.g3d.client.gl2.enums.RenderbufferInternalFormat;
import gwt.g3d.client.gl2.enums.RenderbufferTarget;
import gwt.g3d.client.gl2.enums.TextureMagFilter;
import gwt.g3d.client.gl2.enums.TextureMinFilter;
import gwt.g3d.client.gl2.enums.TextureTarget;
import gwt.g3d.client.gl2.enums.TextureUnit;
import gwt.g3d.client.gl2.enums.TextureWrapMode;
import gwt.g3d.client.math.MatrixStack;
import gwt.g3d.client.math.MatrixUtils;
import gwt.g3d.client.math.Rectangle;
import gwt.g3d.client.mesh.AbstractMesh;
import gwt.g3d.client.primitive.MeshData;
import gwt.g3d.client.shader.AbstractShader;
import gwt.g3d.client.shader.ShaderException;
import gwt.g3d.client.texture.Texture2D;
import gwt.g3d.resources.client.ExternalTexture2DResource;
import gwt.g3d.resources.client.MagFilter;
import gwt.g3d.resources.client.MinFilter;
import gwt.g3d.resources.client.ShaderResource;
import gwt.g3d.resources.client.Texture2DResource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * Implementing AnimationCallback makes execute the per-frame entry point; handlers never draw
 * directly but request a frame, so a burst of events produces one render per browser animation
 * frame.
 */
public class WebGlGraphics extends AbstractGraphics implements AnimationScheduler.AnimationCallback {
	// rate constants
	protected static final double angleKeySpeed = UrlParams.getDoubleParam("aks", Math.PI/180); // 1 degree
	/**
	 * Distance step per Ctrl+arrow key press, in world units, read from the URL parameter "dks"
	 * with a default of 0.1.
	 */
	protected static final double distKeySpeed = UrlParams.getDoubleParam("dks", 0.1);
	/**
	 * Starting camera distance from the origin, read from URL parameter "icd"; the default puts
	 * the camera 25 world units from the terrain center.
	 */
	private static final double initialCamDist = UrlParams.getDoubleParam("icd", 25d);
	
	/*
	 * Constants
	 */
	private static final float EPSILON = 1.175494351e-38f;
	/**
	 * The slider handlers mirror the mountain-scale and shadow-scale values across these bounds,
	 * so the same constants appear in both the initial slider position and the reverse mapping in
	 * each handler.
	 */
	private static final float MAX_MOUNTAIN_SCALE = 10f;
	private static final float MIN_MOUNTAIN_SCALE = 0.1f;
	/**
	 * Upper end of the sun slider; the value becomes the y component of uLightPosition, with x and
	 * z held at -1000.
	 */
	private static final float MAX_SUN_POSITION = 2000f;
	private static final float MAX_SHADOW_SCALE = 100f;
	private static final float MIN_SHADOW_SCALE = 1f;

	/**
	 * Layout widget. 
	 */
	private LayoutPanel container = new LayoutPanel();

	/**
	 * Label showing framerate.
	 */
	private Label fpsLabel;
	
	/**
	 * Terrain mesh data.
	 */
	private EnhancedMeshData terrainData;
	
	/**
	 * Loaded terrain and heightmap dimensions.
	 */
	private int terrainWidth, terrainHeight;

	/**
	 * Ocean and terrain meshes.
	 */
	private EnhancedMesh oceanMesh, terrainMesh;
	
	/**
	 * Component shader program.
	 */
	private AbstractShader shader;
	
	/**
	 * Terrain texture for mountainy texturing.
	 */
	private Texture2D terrainTexture = new Texture2D();
	
	/**
	 * Heightmap texture for particle elevations.
	 */
	private Texture2D heightmapTexture = new Texture2D();
	
	/**
	 * Particle billboard texture.
	 */
	private Texture2D particleTexture;
	
	/**
	 * Normal matrix.
	 */
	private final Matrix3f nMatrix = new Matrix3f();
	
	/**
	 * Pick Frame Buffer.
	 */
	private WebGLFramebuffer pickFrameBuffer;
	
	/**
	 * Give Frame Buffer a depth buffer.
	 */
	private WebGLRenderbuffer pickRenderBuffer;
	
	/**
	 * Give Frame Buffer a color buffer.
	 */
	private WebGLTexture pickTexture;
	
	/**
	 * Flag for triggering pick buffer re-rendering
	 */
	private boolean pickFrameBufferDirty = true;

	/**
	 * The drawing surface.
	 */
	private Canvas surface;

	/**
	 * The attached Web GL context.
	 */
	private GL2 gl;

	/**
	 * Background color.
	 */
	private Integer bkgColor;
	
	/**
	 * Sky color.
	 */
	private Integer skyColor = 0x3090C7FF;	// Medium Blue
	
	/**
	 * Color scheme to use.
	 */
	private ColorScheme colorScheme = (ColorScheme)GWT.create(Hills.class); 
	
	/**
	 * Camera world distance from center.
	 */
	private float dist = (float)initialCamDist;
	
	/**
	 * Horizontal angle.
	 */
	private float phi = 0;
	
	/**
	 * Vertical angle.
	 */
	private float theta = (float)(Math.PI/4);
	
	/**
	 * Distance, horizontal and vertical rotation rate.
	 */
	private float distRate, phiRate, thetaRate;

	/**
	 * Track mouse button.
	 */
	private boolean mouseDown;
	
	/**
	 * Camera postion.
	 */
	private Vector3f camera;
	
	/**
	 * Scaling factor of mountain elevation strength.
	 */
	private float mountainScale = 5f;
	
	/**
	 * Water level for ocean.
	 */
	private float waterLevel = 1.0f;
	
	/**
	 * Sun position.
	 */
	private float sunPosition = 750.0f;
	
	/**
	 * Directional lighting intensity.
	 */
	private float directionalLight = 0.5f;
	
	/**
	 * Ambient lighting intensity.
	 */
	private float ambientLight = 0.5f;
	
	/**
	 * Shadow casting distance.
	 */
	private float shadowScale = 50f;
	
	/**
	 * Terrain mesh subsampling factor.
	 */
	private int terrainQuality = 1;
	
	/**
	 * Show wireframe terrain.
	 */
	private boolean showWireframe = false;
	
	/**
	 * Show particle pins. 
	 */
	private boolean showPins = true;

	/**
	 * Show peak labels. 
	 */
	private boolean showPeakLabels = true;

	/**
	 * Show region labels. 
	 */
	@SuppressWarnings("unused")
	private boolean showRegionLabels = true;

	/**
	 * Show contour lines. 
	 */
	private boolean showContourLines = true;
	
	/**
	 * Dynamic contouring. 
	 */
	private boolean dynamicContours = false;
	
	/**
	 * Particles data.
	 */
	private List<Particles> particles = new ArrayList<Particles>();
	
	/**
	 * Overlay shapes.
	 */
	private List<Shape> overlays = new ArrayList<Shape>();
	
	/**
	 * Peak labels in view.
	 */
	private List<TextShape> peakLabels = new ArrayList<TextShape>();
	
	/**
	 * Animation state
	 */
	private long firstTick, lastTick, lastCameraStamp;
	/**
	 * True from scheduling until execute runs; requestAnimationFrame checks it so at most one
	 * callback is requested at a time.
	 */
	private boolean animationFrameRequested;
	/**
	 * Frames drawn since firstTick; used for the fps figure and reset by each request and by each
	 * idle stop.
	 */
	private int ticks;
	
	/**
	 * Builds the widget tree and GL state on the first call and caches it in root, so later calls
	 * return the same tree. Slider and checkbox handlers only write fields and request a frame.
	 * The water and elevation handlers also mark the pick buffer dirty, because they move the
	 * terrain that the pick pass draws.
	 */
	@Override
	public Widget asWidget() {
		// Caching matters because add calls asWidget again to reach the parent panel when loading
		// a heightmap image.
		if (root != null) {
			return root;
		}

		// create components
		surface = Canvas.createIfSupported();

		// setup container and add canvas
		container.getElement().getStyle().setBackgroundColor(GraphicsUtils.toCssRgb(skyColor));
		// The canvas fills the container; each control added after it sits in a 16-pixel column
		// measured from the right edge at 10, 30, 50 … 130 pixels, with its label directly above
		// it.
		container.add(surface);

		// add water slider
		SliderBarVertical waterLevelSlider = new SliderBarVertical(0, 10, 10, 1);
		// Keyboard control of the slider is turned off; arrow keys are handled by the native
		// preview handler below, which moves the camera.
		waterLevelSlider.setKeyboardEnabled(false);
		container.add(waterLevelSlider);
		container.setWidgetRightWidth(waterLevelSlider, 10, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(waterLevelSlider, 50, Unit.PX, 50, Unit.PX);
		// The slider shows the inverse of the water level (value = 10 - waterLevel), so the
		// default level 1 puts it at 9; the handler maps back with the same formula.
		waterLevelSlider.setCurrentValue(10 - waterLevel, true);
		
		Label waterLabel = new Label("Water");
		container.add(waterLabel);
		container.setWidgetRightWidth(waterLabel, 10, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(waterLabel, 40, Unit.PX, 10, Unit.PX);
		waterLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		waterLabel.getElement().getStyle().setZIndex(710);
		waterLevelSlider.getElement().getStyle().setZIndex(710);
		
		// add water slider handler
		waterLevelSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				waterLevel = 10 - value;
				// Water level shifts the terrain's elevation in render, and the pick pass draws
				// that terrain, so its cached map positions must be redrawn.
				pickFrameBufferDirty = true;
				requestAnimationFrame();
			}
		});

		// add mountain scale slider
		SliderBarVertical mountainScaleSlider = new SliderBarVertical(MIN_MOUNTAIN_SCALE, MAX_MOUNTAIN_SCALE, MAX_MOUNTAIN_SCALE, 1);
		// Mirrored within [0.1, 10]: the default scale 5 gives slider 0.1 + (10 - 5) = 5.1, and
		// the handler turns 5.1 back into 0.1 + 10 - 5.1 = 5.
		mountainScaleSlider.setCurrentValue(MIN_MOUNTAIN_SCALE + (MAX_MOUNTAIN_SCALE - mountainScale), true);
		mountainScaleSlider.setKeyboardEnabled(false);
		container.add(mountainScaleSlider);
		container.setWidgetRightWidth(mountainScaleSlider, 30, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(mountainScaleSlider, 50, Unit.PX, 50, Unit.PX);
		
		Label elevLabel = new Label("Elev");
		container.add(elevLabel);
		container.setWidgetRightWidth(elevLabel, 30, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(elevLabel, 40, Unit.PX, 10, Unit.PX);
		elevLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		elevLabel.getElement().getStyle().setZIndex(710);
		mountainScaleSlider.getElement().getStyle().setZIndex(710);

		// add mountain scale handler
		mountainScaleSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				mountainScale = MIN_MOUNTAIN_SCALE + (MAX_MOUNTAIN_SCALE - value);
				pickFrameBufferDirty = true;
				requestAnimationFrame();
			}
		});
		
		// add sun position slider
		SliderBarVertical sunLevelSlider = new SliderBarVertical(0, MAX_SUN_POSITION, sunPosition, 1);
		sunLevelSlider.setKeyboardEnabled(false);
		container.add(sunLevelSlider);
		container.setWidgetRightWidth(sunLevelSlider, 50, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(sunLevelSlider, 50, Unit.PX, 50, Unit.PX);
		// Same inversion for the sun: the default 750 moves the slider to 2000 - 750 = 1250,
		// replacing the constructor's initial value.
		sunLevelSlider.setCurrentValue(MAX_SUN_POSITION - sunPosition, true);
		
		Label sunLabel = new Label("Sun");
		container.add(sunLabel);
		container.setWidgetRightWidth(sunLabel, 50, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(sunLabel, 40, Unit.PX, 10, Unit.PX);
		sunLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		sunLabel.getElement().getStyle().setZIndex(710);
		sunLevelSlider.getElement().getStyle().setZIndex(710);

		// add sun position handler
		sunLevelSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				sunPosition = MAX_SUN_POSITION - value;
				// The shader program stays bound after initShaders, so the uniform can be written
				// straight from the handler; the pick pass does not use lighting, so the pick
				// buffer is not marked dirty.
				gl.uniform3f(shader.getUniformLocation("uLightPosition"), -1000f, sunPosition, -1000f);
				requestAnimationFrame();
			}
		});

		// add lighting intensity slider
		SliderBarVertical intensityLevelSlider = new SliderBarVertical(0, 1, 0.5f, 1);
		intensityLevelSlider.setKeyboardEnabled(false);
		container.add(intensityLevelSlider);
		container.setWidgetRightWidth(intensityLevelSlider, 70, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(intensityLevelSlider, 50, Unit.PX, 50, Unit.PX);
		intensityLevelSlider.setCurrentValue(1 - directionalLight, true);
		
		Label intensityLabel = new Label("Intensity");
		container.add(intensityLabel);
		container.setWidgetRightWidth(intensityLabel, 70, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(intensityLabel, 40, Unit.PX, 10, Unit.PX);
		intensityLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		intensityLabel.getElement().getStyle().setZIndex(710);
		intensityLevelSlider.getElement().getStyle().setZIndex(710);

		// add directional light handler
		intensityLevelSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				// Inverted over [0, 1]: slider 0.3 gives intensity 0.7, applied equally to red,
				// green and blue.
				directionalLight = 1-value;
				gl.uniform3f(shader.getUniformLocation("uLightColor"), directionalLight, directionalLight, directionalLight);
				requestAnimationFrame();
			}
		});

		// add ambient level slider
		SliderBarVertical ambientLevelSlider = new SliderBarVertical(0, 1, 0.5f, 1);
		ambientLevelSlider.setKeyboardEnabled(false);
		container.add(ambientLevelSlider);
		container.setWidgetRightWidth(ambientLevelSlider, 90, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(ambientLevelSlider, 50, Unit.PX, 50, Unit.PX);
		ambientLevelSlider.setCurrentValue(1 - ambientLight, true);
		
		Label ambientLabel = new Label("Ambient");
		container.add(ambientLabel);
		container.setWidgetRightWidth(ambientLabel, 90, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(ambientLabel, 40, Unit.PX, 10, Unit.PX);
		ambientLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		ambientLabel.getElement().getStyle().setZIndex(710);
		ambientLevelSlider.getElement().getStyle().setZIndex(710);

		// add ambient light handler
		ambientLevelSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				ambientLight = 1-value;
				gl.uniform3f(shader.getUniformLocation("uAmbientColor"), ambientLight, ambientLight, ambientLight);
				requestAnimationFrame();
			}
		});
		
		// add shadow scale slider
		SliderBarVertical shadowLevelSlider = new SliderBarVertical(MIN_SHADOW_SCALE, MAX_SHADOW_SCALE, shadowScale, 10);
		shadowLevelSlider.setKeyboardEnabled(false);
		container.add(shadowLevelSlider);
		container.setWidgetRightWidth(shadowLevelSlider, 110, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(shadowLevelSlider, 50, Unit.PX, 50, Unit.PX);
		shadowLevelSlider.setCurrentValue(MIN_SHADOW_SCALE + (MAX_SHADOW_SCALE - shadowScale), true);
		
		Label shadowLabel = new Label("Shadow");
		container.add(shadowLabel);
		container.setWidgetRightWidth(shadowLabel, 110, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(shadowLabel, 40, Unit.PX, 10, Unit.PX);
		shadowLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		shadowLabel.getElement().getStyle().setZIndex(710);
		shadowLevelSlider.getElement().getStyle().setZIndex(710);

		// add shadow scale handler
		shadowLevelSlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				float value = event.getValue().floatValue();
				// Slider 1 gives scale 100 and slider 100 gives scale 1; renderTerrain reads the
				// field every frame, so no uniform is written here.
				shadowScale = MIN_SHADOW_SCALE + (MAX_SHADOW_SCALE - value);
				requestAnimationFrame();
			}
		});
		
		// add terrain quality slider
		SliderBarVertical terrainQualitySlider = new SliderBarVertical(0, 3, 0, 1);
		terrainQualitySlider.setKeyboardEnabled(false);
		container.add(terrainQualitySlider);
		container.setWidgetRightWidth(terrainQualitySlider, 130, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(terrainQualitySlider, 50, Unit.PX, 50, Unit.PX);
		terrainQualitySlider.setCurrentValue(0d, true);
		
		Label qualityLabel = new Label("Quality");
		container.add(qualityLabel);
		container.setWidgetRightWidth(qualityLabel, 130, Unit.PX, 16, Unit.PX);
		container.setWidgetTopHeight(qualityLabel, 40, Unit.PX, 10, Unit.PX);
		qualityLabel.getElement().getStyle().setFontSize(7, Unit.PX);
		qualityLabel.getElement().getStyle().setZIndex(710);
		terrainQualitySlider.getElement().getStyle().setZIndex(710);

		// add terrain quality handler
		terrainQualitySlider.addValueChangeHandler(new ValueChangeHandler<Double>() {
			@Override
			public void onValueChange(ValueChangeEvent<Double> event) {
				// Slider steps 0 to 3 become subsampling factors 1, 2, 4 and 8 by shifting; for
				// example, step 2 gives 4, so a 512-pixel-wide heightmap yields a grid 128 cells
				// wide.
				int value = 1<<event.getValue().intValue();
				if (value != terrainQuality) {
					terrainQuality = value;
					// Before any heightmap has loaded, only the factor is stored; the image load
					// handler in add builds the grid with it later.
					if (terrainMesh == null) return;
					terrainMesh.dispose();
					// The grid sizes use integer division, so a 500-pixel-wide heightmap at factor
					// 8 gives 62 columns.
					terrainData = EnhancedMeshFactory.makeTerrainGrid(terrainWidth/terrainQuality, terrainHeight/terrainQuality, true);
					terrainMesh = new EnhancedMesh(gl, terrainData);
					gl.activeTexture(TextureUnit.TEXTURE1);
					heightmapTexture.bind();
					requestAnimationFrame();
				}
			}
		});

		// add wireframe checkbox
		CheckBox wireFrame = new CheckBox("Wireframe");
		wireFrame.getElement().getStyle().setFontSize(10, Unit.PX);
		wireFrame.getElement().getStyle().setZIndex(710);
		container.add(wireFrame);
		wireFrame.setValue(showWireframe, true);
		container.setWidgetRightWidth(wireFrame, 10, Unit.PX, 100, Unit.PX);
		container.setWidgetTopHeight(wireFrame, 120, Unit.PX, 20, Unit.PX);

		// add wireframe checkbox handler
		wireFrame.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				showWireframe = event.getValue();
				requestAnimationFrame();
			}
		});
		
		// add show pins checkbox
		CheckBox showPinsCheck = new CheckBox("Pins");
		showPinsCheck.setValue(showPins, true);
		showPinsCheck.getElement().getStyle().setFontSize(10, Unit.PX);
		showPinsCheck.getElement().getStyle().setZIndex(710);
		container.add(showPinsCheck);
		container.setWidgetRightWidth(showPinsCheck, 10, Unit.PX, 100, Unit.PX);
		container.setWidgetTopHeight(showPinsCheck, 140, Unit.PX, 20, Unit.PX);

		// add show pins checkbox handler
		showPinsCheck.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				showPins = event.getValue();
				requestAnimationFrame();
			}
		});

		// add show contours checkbox
		CheckBox showContoursCheck = new CheckBox("Contour Lines");
		showContoursCheck.setValue(showContourLines, true);
		showContoursCheck.getElement().getStyle().setFontSize(10, Unit.PX);
		showContoursCheck.getElement().getStyle().setZIndex(710);
		container.add(showContoursCheck);
		container.setWidgetRightWidth(showContoursCheck, 10, Unit.PX, 100, Unit.PX);
		container.setWidgetTopHeight(showContoursCheck, 160, Unit.PX, 20, Unit.PX);

		// add show contours checkbox handler
		showContoursCheck.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				showContourLines = event.getValue();
				requestAnimationFrame();
			}
		});

		// add show peak labels checkbox
		CheckBox showPeakLabelsCheck = new CheckBox("Labels");
		showPeakLabelsCheck.setValue(showPeakLabels, true);
		showPeakLabelsCheck.getElement().getStyle().setFontSize(10, Unit.PX);
		showPeakLabelsCheck.getElement().getStyle().setZIndex(710);
		container.add(showPeakLabelsCheck);
		container.setWidgetRightWidth(showPeakLabelsCheck, 10, Unit.PX, 100, Unit.PX);
		container.setWidgetTopHeight(showPeakLabelsCheck, 180, Unit.PX, 20, Unit.PX);

		// add show peak labels checkbox handler
		showPeakLabelsCheck.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				showPeakLabels = event.getValue();
				requestAnimationFrame();
			}
		});

		// add dynamic contours checkbox
		CheckBox dynamicContoursCheck = new CheckBox("Dyn.Contouring");
		dynamicContoursCheck.setValue(dynamicContours, true);
		dynamicContoursCheck.getElement().getStyle().setFontSize(10, Unit.PX);
		dynamicContoursCheck.getElement().getStyle().setZIndex(710);
		container.add(dynamicContoursCheck);
		container.setWidgetRightWidth(dynamicContoursCheck, 10, Unit.PX, 100, Unit.PX);
		container.setWidgetTopHeight(dynamicContoursCheck, 200, Unit.PX, 20, Unit.PX);

		// add dynamic contours checkbox handler
		dynamicContoursCheck.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				dynamicContours = event.getValue();
				requestAnimationFrame();
			}
		});

		// add FPS label
		fpsLabel = new Label();
		container.add(fpsLabel);
		container.setWidgetLeftWidth(fpsLabel, 30, Unit.PX, 10, Unit.EM);
		container.setWidgetTopHeight(fpsLabel, 30, Unit.PX, 2, Unit.EM);
		fpsLabel.getElement().getStyle().setZIndex(710);
		
		// setup layout
		root = container;
		
				// initialize components
				WebGLContextAttributes attrs = new WebGLContextAttributes();
				// Keeps the rendered frame in the canvas after it is composited; toImageURL reads
				// it through toDataUrl, and toCoord reads pick pixels between frames.
				attrs.setPreserveDrawingBufferEnable(true);
				gl = GL2ContextHelper.getGL2(surface, attrs);
				assert gl != null;
				// The assert only fires with assertions enabled; otherwise this check shows an
				// alert and returns null in place of a widget.
				if (gl == null) {
					Window.alert("WebGL not supported!");
					return null;
				}
				// Missing derivative support or vertex texture units only trigger a warning; setup
				// continues either way.
				if (gl.getExtension("OES_standard_derivatives") == null) {
					Window.alert("OES_standard_derivatives not supported!");
				}
				// A count of zero means vertex shaders cannot sample textures at all.
				if (gl.getParameteri(GetPName.MAX_VERTEX_TEXTURE_IMAGE_UNITS) <= 0) {
					Window.alert("Shader texture lookup is not supported by this browser/video driver!");
				}

				// setup terrain texture
				terrainTexture.init(gl);
				// Both textures are created on the currently active unit before the shader exists;
				// units are assigned per pass later: 0 terrain, 1 heightmap, 2 particle sprite, 3
				// labels.
				terrainTexture.bind();

				// setup heightmap texture
				heightmapTexture.init(gl);
				heightmapTexture.bind();

				// initialize shaders
				initShaders();

				// setup particle texture
				gl.activeTexture(TextureUnit.TEXTURE2);
				// The sprite loads asynchronously, so particleTexture stays null until onSuccess;
				// renderParticles skips drawing until then and rebinds the texture on unit 2 every
				// frame.
				Resources.INSTANCE.particle().getTexture(new ResourceCallback<Texture2DResource>() {
					@Override
					public void onSuccess(Texture2DResource resource) {
						particleTexture = resource.createTexture(gl);
						particleTexture.bind();
					}

					@Override
					public void onError(ResourceException e) {
						Window.alert("Fail to load image.");
					}
				});

				// setup ocean mesh
				oceanMesh = new EnhancedMesh(gl, (MeshData) EnhancedMeshFactory.makePlane());

				// add preview handler
				Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
					@Override
					public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
						NativeEvent ne = event.getNativeEvent();
						int eventType = event.getTypeInt();
						// The preview handler sees every native event in the page before widgets
						// do; the mouse-button state recorded here lets execute stop horizontal
						// spin while a button is held.
						switch (eventType) {
							case Event.ONMOUSEDOWN:
								mouseDown = true;
								break;
							case Event.ONMOUSEUP:
								mouseDown = false;
								break;
							case Event.ONKEYDOWN:
								switch (ne.getKeyCode()) {
									case KeyCodes.KEY_UP:
										// Ctrl+Up shortens the camera distance; plain Up lowers
										// theta, moving the camera toward the overhead position
										// (theta 0 is straight above).
										if (ne.getCtrlKey()) {
											adjustCamera(0, 0, -distKeySpeed);
										} else {
											adjustCamera(0, -angleKeySpeed, 0);
										}
										// adjustCamera derives spin rates from each key step;
										// zeroing them stops a key press from starting an inertial
										// spin.
										phiRate = thetaRate = distRate = 0;
										requestAnimationFrame();
										// Consuming and cancelling the event keeps arrow keys from
										// scrolling the page or reaching other handlers.
										event.consume();
										event.cancel();
										break;
									case KeyCodes.KEY_DOWN:
										if (ne.getCtrlKey()) {
											adjustCamera(0, 0, distKeySpeed);
										} else {
											adjustCamera(0, angleKeySpeed, 0);
										}
										phiRate = thetaRate = distRate = 0;
										requestAnimationFrame();
										event.consume();
										event.cancel();
										break;
									case KeyCodes.KEY_LEFT:
										adjustCamera(-angleKeySpeed, 0, 0);
										phiRate = thetaRate = distRate = 0;
										requestAnimationFrame();
										event.consume();
										event.cancel();
										break;
									case KeyCodes.KEY_RIGHT:
										adjustCamera(angleKeySpeed, 0, 0);
										phiRate = thetaRate = distRate = 0;
										requestAnimationFrame();
										event.consume();
										event.cancel();
										break;
								}
						}
					}
				});

				// Returns the container cached in root; the same object is returned on every later
				// call.
				return root;
	}

	/*
	 * Animation callback
	 * @see com.google.gwt.animation.client.AnimationScheduler.AnimationCallback#execute(double)
	 */
	@Override
	public void execute(double timestamp) {
		// Cleared first because this call is the frame that was pending.
		animationFrameRequested = false;
		ticks++;
		render();
		final long currentTick = System.currentTimeMillis();
		// The fps figure is refreshed every 10 frames as ticks × 1000 / elapsed ms; for example,
		// 30 frames in 500 ms shows "60fps".
		if (ticks % 10 == 0) {
			fpsLabel.setText(Math.round(ticks * 1000d / (currentTick - firstTick)) + "fps");
		}
		// Once 2 seconds have passed since the last request and all rates are zero, no new frame
		// is scheduled. The final fps is shown and the counters are reset. Each request therefore
		// keeps the loop drawing for about 2 seconds, even when nothing moves.
		if (currentTick - firstTick > 2000L && phiRate == 0 && thetaRate == 0 && distRate == 0) {
			// stop animation to preserve resources
			fpsLabel.setText(Math.round(ticks * 1000d / (currentTick - firstTick)) + "fps");
			firstTick = currentTick;
			ticks = 0;
		} else {
			if (phiRate != 0 || thetaRate != 0 || distRate != 0) {
				// Seconds since the previous frame, about 0.016 at 60 frames per second, so the
				// rates move the camera per second rather than per frame.
				float timeDelta = (currentTick - lastTick)/1000f;
				adjustCamera(phiRate * timeDelta, thetaRate * timeDelta, distRate * timeDelta);
				// A held mouse button zeroes horizontal spin, so a zoom gesture does not keep
				// rotating the view.
				if (mouseDown) {
					phiRate = 0; // prevent spinning while zoom
				} else {
					// slow down spinning
					float phiResist = Math.signum(phiRate) * 0.4f;
					// If subtracting the friction would flip the rate's sign, the rate is set to
					// zero, so the spin never reverses direction.
					if (Math.signum(phiRate) == Math.signum(phiRate - phiResist * timeDelta)) {
						phiRate -= phiResist * timeDelta;
					} else {
						phiRate = 0; // negative crossing reset
					}
				}
				// The vertical rate is dropped after one frame, so only horizontal spin and zoom
				// coast.
				thetaRate = 0; // prevent spinning while zoom
				// Zoom slows by 20 units/s every second; a zoom rate of 10 units/s runs out after
				// 0.5 s.
				float distResist = Math.signum(distRate) * 20f;
				if (Math.signum(distRate) == Math.signum(distRate - distResist * timeDelta)) {
					distRate -= distResist * timeDelta;
				} else {
					distRate = 0; // negative crossing reset
				}
			}
			// The next frame is scheduled while the camera is still moving or the 2-second window
			// is still open.
			animationFrameRequested = true;
			AnimationScheduler.get().requestAnimationFrame(this);
		}
		// Set in both branches, so the next time delta is measured from this frame.
		lastTick = currentTick;
	}
	
	/**
	 * Every redraw trigger goes through here: it restarts the 2-second drawing window and the fps
	 * counters, but schedules a callback only if none is pending.
	 */
	private void requestAnimationFrame() {
		firstTick = System.currentTimeMillis();
		lastTick = firstTick;
		ticks = 0;
		if (!animationFrameRequested) {
			animationFrameRequested = true;
			AnimationScheduler.get().requestAnimationFrame(this);
		}
	}

	/**
	 * Adjust the camera by angle and distance.
	 * @param horAngleDelta Horizontal angle change.
	 * @param verAngleDelta Vertical angle change.
	 * @param distDelta Distance change from center.
	 */
	private void adjustCamera(double horAngleDelta, double verAngleDelta, double distDelta) {
		// Applies the deltas to the spherical camera and updates the spin rates that execute uses
		// for inertia; distance is held at a minimum of 1.
		dist += distDelta;
		if (dist < 1) dist = 1f;
		phi += horAngleDelta;
		theta += verAngleDelta;
		// Taking the absolute value reflects a negative theta back into positive values: theta 0.1
		// with a delta of -0.3 becomes 0.2, mirroring past the overhead position.
		theta = Math.abs(theta);
		// Capping theta just below π/2 keeps cos(theta), and so the camera height, positive, so
		// the camera stays above the y = 0 plane.
		if (theta >= 1.4726215563702154) theta = 1.4726216f; // limit to 15/32 PI
		// Any camera move changes which terrain lies under each pixel, so the pick buffer must be
		// redrawn.
		pickFrameBufferDirty = true;
		// Rate = delta × 1000 / ms since the previous camera change; for example, a 0.0349 rad pan
		// 50 ms after the last one gives 0.698 rad/s. The first call, and calls within the same
		// millisecond, leave the rates as they were; distRate is never set here.
		if (lastCameraStamp != 0 && System.currentTimeMillis() > lastCameraStamp) {
			long timeDelta = System.currentTimeMillis() - lastCameraStamp;
			phiRate = (float) (horAngleDelta * 1000f / timeDelta);
			thetaRate = (float) (verAngleDelta * 1000f / timeDelta);
		}
		lastCameraStamp = System.currentTimeMillis();
	}
	
	/**
	 * The visible region depends only on the camera, so a viewport box is not used.
	 */
	@Override
	public void setViewport(CoordBox viewport) {
		// no effect
	}
	
	@Override
	public void zoom(CoordPoint center, double factor) {
		// Zoom sets a velocity, not a step. With dist 25 and factor 1.2, the rate is (30 - 25) × 2
		// = 10 units/s. The deceleration in execute stops it after 0.5 s, about 2.5 units later.
		// Factors below 1 give a negative rate, which moves the camera closer. The center argument
		// is not used.
		distRate = (float) ((factor * dist - dist) * 2.0);
		requestAnimationFrame();
	}

	@Override
	public void pan(int deltaX, int deltaY) {
		// 0.2 degrees per dragged pixel, converted to radians: 10 pixels turn the camera 2°, about
		// 0.0349 rad. The vertical delta is negated before it is applied to theta.
		adjustCamera(0.2 * deltaX * Math.PI / 180, -0.2 * deltaY * Math.PI / 180, 0);
		requestAnimationFrame();
	}

	/**
	 * GWT compiles this bundle; the shader is built from a vertex and fragment file pair, and the
	 * particle sprite uses nearest filtering so its texels are not blended.
	 */
	interface Resources extends ClientBundleWithLookup {
		public static final Resources INSTANCE = GWT.create(Resources.class);
		
		public @Source({"shader.vp", "shader.fp"})
		ShaderResource shader();

		public @MagFilter(TextureMagFilter.NEAREST)
		@MinFilter(TextureMinFilter.NEAREST)
		@Source("particle.png")
		ExternalTexture2DResource particle();
	}

	/**
	 * Create shader and initialize parameters.
	 */
	private void initShaders() {
		try {
			// create and bind shader program
			ShaderResource oceanResource = Resources.INSTANCE.shader();
			// The program is created, bound once here and left bound; every later uniform write in
			// this class relies on it being the current program.
			shader = oceanResource.createShader(gl);
			shader.init(gl);
			shader.bind();

			// initialize lighting and shading
			gl.uniform3f(shader.getUniformLocation("uLightPosition"), -1000f, sunPosition, -1000f);
			gl.uniform3f(shader.getUniformLocation("uLightColor"), directionalLight, directionalLight, directionalLight);
			gl.uniform3f(shader.getUniformLocation("uAmbientColor"), ambientLight, ambientLight, ambientLight);

			// initialize contour gradients
			final int colorLevels = 10;
			// 10 gradient levels × RGBA gives a flat array of 40 floats, read from the scheme keys
			// CONTOUR_GRADIENT0 to CONTOUR_GRADIENT9 and sent as a vec4 array.
			float[] colors = new float[colorLevels * 4];
			int index = 0;
			for (int i = 0; i < colorLevels; i++) {
				String hex = colorScheme.getString("CONTOUR_GRADIENT" + i);
				int code = GraphicsUtils.toColor(hex);
				colors[index++] = GraphicsUtils.toRedf(code);
				colors[index++] = GraphicsUtils.toGreenf(code);
				colors[index++] = GraphicsUtils.toBluef(code);
				colors[index++] = GraphicsUtils.toAlpha(code);
			}

			// initialize static data
			String hex = colorScheme.CONTOUR_COLOR();
			int code = GraphicsUtils.toColor(hex);
			gl.uniform4f(shader.getUniformLocation("uContourLineColor"), GraphicsUtils.toRedf(code), GraphicsUtils.toGreenf(code),
					GraphicsUtils.toBluef(code), GraphicsUtils.toAlpha(code));
			gl.uniform4fv(shader.getUniformLocation("uContourFillColors"), colors);
			// Initial contour step and line width; renderTerrain overwrites the step every frame.
			gl.uniform1f(shader.getUniformLocation("uContourStep"), 1f);
			gl.uniform1f(shader.getUniformLocation("uContourLineWidth"), 1f);
		} catch (ShaderException e) {
			// Shader build failures only show an alert with the exception message.
			Window.alert(e.getMessage());
		}
	}
	
	@Override
	public void onUpdate(Shape shape, EnumSet<Shape.Update> update) {
		// Any update to a shape triggers a redraw after the base class has handled it.
		super.onUpdate(shape, update);
		requestAnimationFrame();
	}
	
	@Override
	public void add(Shape shape) {
		// Only overlay polygons are kept here; setupOverlays passes the first visible
		// inverse-filled one to the shader.
		if (shape.isOverlay() && shape instanceof PolyShape) {
			shape.setDisplay(this);
			overlays.add(shape);
			return;
		} else if (shape instanceof TextShape) {
			// check for peak labels
			TextShape text = (TextShape)shape;
			String[] lines = text.getLines();
			// Text whose first line differs from its upper-case form becomes a billboard label.
			// Text with an all-upper-case first line, or with no lines, falls through to
			// setStroked and is not kept by this class.
			if (lines.length > 0 && !lines[0].equals(lines[0].toUpperCase())) {
				Canvas canvas = Canvas.createIfSupported();
				canvas.getContext2d().setFont(text.getWeight() + " " + text.getSize() + "px " + text.getFont());
				double maxWidth = 0;
				for (int i = 0; i < lines.length; i++) {
					TextMetrics tm = canvas.getContext2d().measureText(lines[i]);
					if (tm.getWidth() > maxWidth) {
						maxWidth = tm.getWidth();
					}
				}
				// The canvas is the widest line rounded up by one text height per line; two lines
				// at size 12 give a canvas 24 pixels tall.
				canvas.setCoordinateSpaceWidth((int)Math.ceil(maxWidth));
				canvas.setCoordinateSpaceHeight(text.getSize() * lines.length);
				canvas.getContext2d().setFillStyle("rgba(128,128,128,0.5)");
				canvas.getContext2d().fillRect(0, 0, canvas.getCoordinateSpaceWidth(), canvas.getCoordinateSpaceHeight());

				canvas.getContext2d().setFillStyle(GraphicsUtils.toCssRgba(text.getFillColor()));
				canvas.getContext2d().setTextBaseline(Context2d.TextBaseline.TOP);
				canvas.getContext2d().setTextAlign(Context2d.TextAlign.CENTER);
				int y = 0;
				for (String line : text.getLines()) {
					// Each line is centered at maxWidth/2 with its top at y, and y steps down by
					// the text size.
					canvas.getContext2d().fillText(line, maxWidth/2, y);
					y += text.getSize();
				}

				Texture2D peakLabelTexture = new Texture2D();
				peakLabelTexture.init(gl);
				// The label texture lives on unit 3, and the sampler uniform points there; the
				// unit is active while texImage uploads the canvas pixels.
				gl.activeTexture(TextureUnit.TEXTURE3);
				gl.uniform1i(shader.getUniformLocation("uLabelSampler"), 3);
				peakLabelTexture.bind();
				peakLabelTexture.setMinFilter(TextureMinFilter.LINEAR);
				peakLabelTexture.setWrapMode(TextureWrapMode.CLAMP_TO_EDGE);
				peakLabelTexture.texImage(canvas.getCanvasElement());

				peakLabels.add(text);
				EnhancedMesh mesh = new EnhancedMesh(gl, (MeshData) EnhancedMeshFactory.makePlane());
				// The mesh keeps its texture and pixel size; renderPeakLabels passes the size as
				// uLabelSize so the plane matches the text's shape.
				mesh.setTexture(peakLabelTexture, canvas.getCoordinateSpaceWidth(), canvas.getCoordinateSpaceHeight());
				text.setData(mesh);
				// Attribute locations are set once here, because labels are drawn only through
				// this mesh.
				mesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
				mesh.setNormalIndex(shader.getAttributeLocation("aNormal"));
				mesh.setTexCoordIndex(shader.getAttributeLocation("aTextureCoord"));
				return;
			}
		} else if (shape instanceof Particles) {
			Particles p = (Particles)shape;
			// builds points and lines as composite polygons
			EnhancedMeshData partData = EnhancedMeshFactory.makeParticles(p.getXY(), EPSILON, p.getCount());
			// The particle positions become two meshes, points and connecting lines, and each uses
			// only the position attribute.
			EnhancedMesh partMesh = new EnhancedMesh(gl, partData);
			partMesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
			partMesh.setNormalIndex(-1);
			partMesh.setTexCoordIndex(-1);
			EnhancedMeshData legData = EnhancedMeshFactory.makeLines(p.getXY(), EPSILON, p.getCount());
			EnhancedMesh legMesh = new EnhancedMesh(gl, legData);
			legMesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
			legMesh.setNormalIndex(-1);
			legMesh.setTexCoordIndex(-1);
			CompositeMesh composite = new CompositeMesh(gl, partMesh, legMesh);
			// The composite is stored on the shape, and renderParticles reads it back through
			// getData.
			p.setData(composite);
			// flag shape mesh when rendered
			composite.setModeFlag(partMesh, "uParticleMode");
			// Each mesh has its own mode flag; renderParticles sets the flag to 1 around that
			// mesh's draw and resets it afterwards.
			composite.setModeFlag(legMesh, "uLineMode");
			particles.add(p);
			requestAnimationFrame();
			return;
		} else if (shape instanceof ImageShape) {
			// Image shapes without a URL are accepted but nothing is built for them.
			if (shape instanceof UrlImageShape) {
				UrlImageShape urlShape = (UrlImageShape)shape;
				// add image for processing
				final Image image = new Image(urlShape.getUrl());
				// The hidden image is attached to the container's grandparent panel, because a GWT
				// widget receives DOM events such as load only while attached.
				image.setVisible(false);
				// Assumes the root sits two levels deep inside a panel that implements HasWidgets.
				HasWidgets panel = (HasWidgets)asWidget().getParent().getParent();
				panel.add(image);
				// handle load event
				image.addLoadHandler(new LoadHandler() {
					@Override
					public void onLoad(LoadEvent event) {
						// After loading, the image leaves the page; only its pixels and dimensions
						// are kept.
						image.removeFromParent();
						image.setVisible(true);

						// set dimensions
						terrainWidth = image.getWidth();
						terrainHeight = image.getHeight();
						// One heightmap texel in texture coordinates: a 512-pixel-wide image gives
						// 1/512 for x.
						gl.uniform2f(shader.getUniformLocation("uTerrainDelta"), 1f / terrainWidth, 1f / terrainHeight);

						// create terrain grid mesh
						if (terrainMesh != null) terrainMesh.dispose();
						// The grid is built at the current quality factor and replaces any earlier
						// terrain.
						terrainData = EnhancedMeshFactory.makeTerrainGrid(terrainWidth/terrainQuality, terrainHeight/terrainQuality, true);
						terrainMesh = new EnhancedMesh(gl, terrainData);

						// setup heightmap texture
						gl.activeTexture(TextureUnit.TEXTURE1);
						heightmapTexture.bind();
						heightmapTexture.setMinFilter(TextureMinFilter.LINEAR);
						heightmapTexture.setWrapMode(TextureWrapMode.CLAMP_TO_EDGE);
						// The heightmap is uploaded to unit 1 with linear filtering and clamped
						// edges, so samples between pixels blend and sampling beyond the edges
						// does not wrap.
						heightmapTexture.texImage(ImageElement.as(image.getElement()));
						// New terrain changes what lies under each pixel, so the pick buffer is
						// marked for redrawing.
						pickFrameBufferDirty = true;
						requestAnimationFrame();
					}
				});
			}
			// Every image shape returns here, so none reaches setStroked.
			return;
		}

		// Remaining shapes, such as all-upper-case text and non-overlay polygons, only have
		// stroking turned off; they are not stored for drawing.
		shape.setStroked(false);
		requestAnimationFrame();
	}

	/**
	 * Setup projection and model-view matrices for view and camera position.
	 */
	private void setupCamera() {
		// position camera
		double z = -dist * Math.sin(theta) * Math.cos(phi) + 0; // rotate about center
		// Spherical coordinates with theta measured from the +y axis and phi around it; with phi
		// 0, theta π/4 and dist 25, the camera sits at (0, 17.68, -17.68).
		double x = dist * Math.sin(theta) * Math.sin(phi) + 0; // rotate about center
		double y = dist * Math.cos(theta) + 0; // rotate about center
		// Stored for renderPeakLabels, which measures from the camera.
		camera = new Vector3f((float) x, (float) y, (float) z);

		// generate projection matrix based on camera
		MatrixStack.PROJECTION.perspective(45, (float) getViewWidth() / getViewHeight(), 0.1f, 100f);
		// lookAt is multiplied onto the projection stack, so the view transform lives there and
		// the model-view stack carries only per-mesh transforms. Callers must reset the projection
		// first, because this method composes onto whatever is current.
		MatrixStack.PROJECTION.lookAt(camera.x, camera.y, camera.z, 0f, 0f, 0f, 0f, 1f, 0f);
	}

	/**
	 * Draws the terrain into an offscreen framebuffer with the shader in pick mode, so toCoord can
	 * read one pixel back to get the map position. The texture, depth buffer and framebuffer are
	 * created once and reused; their storage is allocated on the first call and reallocated on
	 * each resize.
	 */
	private void pickfbo(boolean resize, float elevation) {
		// create pick frame buffer texture and attach
		int width = surface.getCoordinateSpaceWidth(), height = surface.getCoordinateSpaceHeight();
		if (pickFrameBuffer == null || resize) {
			if (pickTexture == null) {
				pickTexture = gl.createTexture();
			}
			gl.bindTexture(TextureTarget.TEXTURE_2D, pickTexture);
			// Null data allocates empty RGBA storage the size of the canvas.
			gl.texImage2D(TextureTarget.TEXTURE_2D, 0, PixelInternalFormat.RGBA, width, height, 0, PixelFormat.RGBA, PixelType.UNSIGNED_BYTE, null);

			// create pick render buffer and attach
			if (pickRenderBuffer == null) {
				pickRenderBuffer = gl.createRenderbuffer();
			}
			gl.bindRenderbuffer(RenderbufferTarget.RENDERBUFFER, pickRenderBuffer);
			// The 16-bit depth attachment makes the nearest terrain surface win in each pixel, as
			// on screen.
			gl.renderbufferStorage(RenderbufferTarget.RENDERBUFFER, RenderbufferInternalFormat.DEPTH_COMPONENT16, width, height);

			// attach render buffer and texture to pick frame buffer
			if (pickFrameBuffer == null) {
				pickFrameBuffer = gl.createFramebuffer();
			}
			gl.bindFramebuffer(FramebufferTarget.FRAMEBUFFER, pickFrameBuffer);
			gl.framebufferTexture2D(FramebufferTarget.FRAMEBUFFER, FramebufferSlot.COLOR_ATTACHMENT0, TextureTarget.TEXTURE_2D, pickTexture, 0);
			gl.framebufferRenderbuffer(FramebufferTarget.FRAMEBUFFER, FramebufferSlot.DEPTH_ATTACHMENT, RenderbufferTarget.RENDERBUFFER, pickRenderBuffer);
		} else {
			// Without a resize, the existing attachments are reused as they are.
			gl.bindFramebuffer(FramebufferTarget.FRAMEBUFFER, pickFrameBuffer);
		}

		// viewport
		gl.viewport(0, 0, width, height);

		// clear to background color
		gl.clearColor(0, 0, 0, 0f);
		gl.clearDepth(1.0f);
		gl.enable(EnableCap.DEPTH_TEST);
		gl.depthFunc(DepthFunction.LEQUAL);
		// Blending and dithering are turned off so the colours the shader writes reach the texture
		// unchanged; toCoord decodes them as numbers.
		gl.disable(EnableCap.BLEND);
		gl.disable(EnableCap.DITHER);
		// Clearing to all zeros gives background pixels the value that toCoord treats as "no
		// terrain here".
		gl.clear(ClearBufferMask.COLOR_BUFFER_BIT, ClearBufferMask.DEPTH_BUFFER_BIT);

		// set pick mode flag
		gl.uniform1i(shader.getUniformLocation("uPickMode"), 1); // bypass normal calculation

		// setup projection matrix
		MatrixStack.PROJECTION.pushIdentity();
		// The projection is rebuilt from identity, as in render, so the pick projection matches
		// the visible one.
		setupCamera();
		gl.uniformMatrix(shader.getUniformLocation("uProjectionMatrix"), MatrixStack.PROJECTION.get());
		MatrixStack.PROJECTION.pop();

		// draw terrain, no need for shadow, lighting or textures without display
		if (terrainMesh != null) {
			// The pick pass uses positions only; normals and texture coordinates are detached.
			terrainMesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
			terrainMesh.setNormalIndex(-1); // do not use normals
			terrainMesh.setTexCoordIndex(-1); // do not use texture coordinates
			MatrixStack.MODELVIEW.push();
			MatrixStack.MODELVIEW.translate(0, elevation, 0);
			// The same translation and tenfold horizontal scale as renderTerrain, so picked pixels
			// line up with the terrain drawn on screen.
			MatrixStack.MODELVIEW.scale(10f, 1f, 10f);
			gl.uniformMatrix(shader.getUniformLocation("uModelViewMatrix"), MatrixStack.MODELVIEW.get());
			MatrixStack.MODELVIEW.pop();
			terrainMesh.draw();
		}

		// clear flag
		gl.enable(EnableCap.DITHER);
		// Restores the blend and dither state and clears the pick flag that the normal passes
		// expect.
		gl.enable(EnableCap.BLEND);
		gl.uniform1i(shader.getUniformLocation("uPickMode"), 0); // reset flag

		// unbind pick frame buffer
		gl.bindTexture(TextureTarget.TEXTURE_2D, null);
		gl.bindRenderbuffer(RenderbufferTarget.RENDERBUFFER, null);
		// Unbinding the framebuffer returns later drawing to the canvas's default framebuffer.
		gl.bindFramebuffer(FramebufferTarget.FRAMEBUFFER, null);
	}

	@Override
	public void update() {
		// unused
	}
	
	/**
	 * Renders the view once a coordinate space is available.
	 */
	private void render() {
		// Nothing is drawn until a coordinate space is available, because the world mapping
		// divides by its width and height.
		if (space == null) {
			return;
		}

		// Clears to the sky colour, the same colour as the container background behind the canvas.
		gl.clearColor(GraphicsUtils.toRedf(skyColor), GraphicsUtils.toGreenf(skyColor), GraphicsUtils.toBluef(skyColor), 1f);
		gl.clearDepth(1.0f);

		// check for resize
		boolean resize = getViewWidth() != surface.getCoordinateSpaceWidth() || getViewHeight() != surface.getCoordinateSpaceHeight();
		// The canvas backing store follows the view size; the resize flag is also passed to
		// pickfbo so the pick buffer is reallocated at the new size.
		if (resize) {
			pickFrameBufferDirty = true;
			surface.setCoordinateSpaceWidth(getViewWidth());
			surface.setCoordinateSpaceHeight(getViewHeight());
			gl.viewport(0, 0, getViewWidth(), getViewHeight());
		}

		// prepare canvas
		gl.enable(EnableCap.DEPTH_TEST);
		gl.depthFunc(DepthFunction.LEQUAL);
		// Colour and depth are cleared every frame, with a less-or-equal depth test.
		gl.clear(ClearBufferMask.COLOR_BUFFER_BIT, ClearBufferMask.DEPTH_BUFFER_BIT);

		// prepare transparency
		gl.blendFunc(BlendingFactorSrc.SRC_ALPHA, BlendingFactorDest.ONE_MINUS_SRC_ALPHA);
		// Alpha blending lets the ocean's 0.75 alpha show the terrain beneath it.
		gl.enable(EnableCap.BLEND);

		// The projection is rebuilt from identity each frame; its inverse is also passed to the
		// shader.
		MatrixStack.PROJECTION.pushIdentity();
		setupCamera();

		// update unprojection and viewport size
		Matrix4f inverseProjection = new Matrix4f();
		MatrixStack.PROJECTION.getInvert(inverseProjection);
		gl.uniform2f(shader.getUniformLocation("uViewportSize"), getViewWidth(), getViewHeight());
		gl.uniformMatrix(shader.getUniformLocation("uProjectionMatrix"), MatrixStack.PROJECTION.get());
		gl.uniformMatrix(shader.getUniformLocation("uInverseProjectionMatrix"), inverseProjection);
		MatrixStack.PROJECTION.pop();

		// calculate elevation water level elevation
		float elevation = -waterLevel * mountainScale / 10f;
		
		// prepare for overlays
		setupOverlays();
		
		// draw terrain
		if (terrainMesh != null) {
			// The terrain is drawn at elevation = -waterLevel × mountainScale / 10: water 1 at
			// scale 5 gives -0.5. The ocean plane stays at y = 0, so raising the water sinks the
			// terrain rather than lifting the ocean.
			renderTerrain(elevation);
		}

		// draw ocean
		if (oceanMesh != null) {
			// The ocean is drawn after the terrain so that it blends over it.
			renderOcean();
		}

		// clean up overlays
		cleanupOverlays();
		
		// draw peak labels
		if (!peakLabels.isEmpty() && showPeakLabels) {
			// The overlay uniforms were cleared before this point, so the rectangle or circle tint
			// applies only to terrain and ocean, not to labels or pins.
			renderPeakLabels(elevation);
		}

		// draw particles
		if (!particles.isEmpty() && showPins) {
			renderParticles(elevation);
		}
		
		// re-render pick frame buffer
		if (pickFrameBufferDirty) {
			// The pick pass runs last because it binds its own framebuffer and viewport and
			// changes blend state; the flag is cleared only after the redraw.
			pickfbo(resize, elevation);
			pickFrameBufferDirty = false;
		}
	}

	/**
	 * Prepare for overlays
	 */
	private void setupOverlays() {
		// update overlays
		for (Shape shape : overlays) {
			// Uses the first inverse-filled overlay and stops there; if none matches, the show
			// flags stay at zero from cleanupOverlays.
			if (shape.isOverlay() && shape.isInverseFill() && shape instanceof PolyShape) {
				PolyShape poly = (PolyShape)shape;
				// Only the first coordinate ring is read: entries 4,5 give the top-left corner and
				// entries 0,1 the bottom-right.
				int[] c = poly.getCoords()[0];

				// A hidden overlay sets uShowRect to 0 and still ends the scan.
				if (shape.isVisible()) {
					gl.uniform1f(shader.getUniformLocation("uShowRect"), 1f);
					gl.uniform1f(shader.getUniformLocation("uInverseFill"), shape.isInverseFill() ? 1f: 0f);
					gl.uniform4f(shader.getUniformLocation("uFillColor"),
							GraphicsUtils.toRedf(shape.getFillColor()),
							GraphicsUtils.toGreenf(shape.getFillColor()),
							GraphicsUtils.toBluef(shape.getFillColor()),
							GraphicsUtils.toAlpha(shape.getFillColor()));

					// rounded stroke width correction
					gl.uniform1f(shader.getUniformLocation("uStrokeWidth"), shape.getStrokeWidth() * pixelSizeAtCenter());
					// The stroke width above is in pixels multiplied by the world length of one
					// pixel at the view center, so it keeps about the same on-screen width near
					// the center.
					gl.uniform4f(shader.getUniformLocation("uStrokeColor"),
							GraphicsUtils.toRedf(shape.getStrokeColor()),
							GraphicsUtils.toGreenf(shape.getStrokeColor()),
							GraphicsUtils.toBluef(shape.getStrokeColor()),
							GraphicsUtils.toAlpha(shape.getStrokeColor()));

					// set corners
					Vector3f tl = toWorld(new CoordPoint(c[4], c[5]));
					Vector3f br = toWorld(new CoordPoint(c[0], c[1]));
					gl.uniform(shader.getUniformLocation("uRectTopLeft"), tl);
					gl.uniform(shader.getUniformLocation("uRectBottomRight"), br);
				} else {
					gl.uniform1f(shader.getUniformLocation("uShowRect"), 0f);
				}
				break; // only first overlay
			} else if (shape.isOverlay() && shape.isInverseFill() && shape instanceof CircleShape) {
				CircleShape cir = (CircleShape)shape;
				gl.uniform1f(shader.getUniformLocation("uShowCircle"), 1f);
				gl.uniform4f(shader.getUniformLocation("uFillColor"),
						GraphicsUtils.toRedf(shape.getFillColor()),
						GraphicsUtils.toGreenf(shape.getFillColor()),
						GraphicsUtils.toBluef(shape.getFillColor()),
						GraphicsUtils.toAlpha(shape.getFillColor()));

				// rounded stroke width correction
				gl.uniform1f(shader.getUniformLocation("uStrokeWidth"), shape.getStrokeWidth() * pixelSizeAtCenter());
				gl.uniform4f(shader.getUniformLocation("uStrokeColor"),
						GraphicsUtils.toRedf(shape.getStrokeColor()),
						GraphicsUtils.toGreenf(shape.getStrokeColor()),
						GraphicsUtils.toBluef(shape.getStrokeColor()),
						GraphicsUtils.toAlpha(shape.getStrokeColor()));

				// set center and radius
				Vector3f center = toWorld(new CoordPoint(cir.getX(), cir.getY()));
				gl.uniform(shader.getUniformLocation("uCirCenter"), center);
				// The radius goes through the width-based size mapping; radius 20 on a 200-wide
				// space becomes 2 world units.
				gl.uniform1f(shader.getUniformLocation("uCirRadius"), toWorld(cir.getRadius()));
				break; // only first overlay
			}
		}
	}

	/**
	 * Clean up for overlays
	 */
	private void cleanupOverlays() {
		// update overlays
		gl.uniform1f(shader.getUniformLocation("uShowRect"), 0f);
		// Turns both overlay kinds off after terrain and ocean, so later passes and the next frame
		// start without an overlay.
		gl.uniform1f(shader.getUniformLocation("uShowCircle"), 0f);
	}

	/**
	 * Render peak labels.
	 * @param elevation Elevation of terrain mesh.
	 */
	private void renderPeakLabels(float elevation) {
		// Labels sample from unit 3, where add uploaded each label's canvas texture.
		gl.activeTexture(TextureUnit.TEXTURE3);
		gl.uniform1i(shader.getUniformLocation("uLabelSampler"), 3); // texture label unit

		gl.uniform1i(shader.getUniformLocation("uLabelMode"), 1); // mesh flag
		for (TextShape text : peakLabels) {
			// Each label's mesh and texture were built in add; rebinding per label switches the
			// unit 3 texture.
			EnhancedMesh mesh = (EnhancedMesh)text.getData();
			
			// bind canvas label
			mesh.getTexture().bind();

			// orient billboard to camera by pushing transform matrix
			MatrixStack.MODELVIEW.push();

			// set mesh transforms
			Vector3f world = toWorld(new CoordPoint(text.getX(), text.getY()));
			Vector3f dir = new Vector3f(world);
			dir.sub(camera);
			// Labels move with the terrain elevation so they stay on the sunken or raised surface.
			world.y += elevation; // adjust elevation
			MatrixStack.MODELVIEW.translate(world);
			MatrixStack.MODELVIEW.rotateY(-phi); // rotate only side-to-side to bypass gimbal lock
			MatrixStack.MODELVIEW.rotateX(-theta); // tilt toward camera
			// Each label's pixel size goes to the shader so the plane keeps the label's
			// width-to-height ratio.
			gl.uniform2f(shader.getUniformLocation("uLabelSize"), mesh.getTextureWidth(), mesh.getTextureHeight()); // true texture dimensions
			gl.uniformMatrix(shader.getUniformLocation("uModelViewMatrix"), MatrixStack.MODELVIEW.get());
			// The inverse transpose of the model-view matrix is used as the normal matrix.
			MatrixStack.MODELVIEW.getInvertTranspose(nMatrix);
			gl.uniformMatrix(shader.getUniformLocation("uNormalMatrix"), nMatrix);

			// clean pushed matrix
			MatrixStack.MODELVIEW.pop();
			
			// draw label
			mesh.draw();
		}
		// Resetting the flag keeps later draws out of label mode.
		gl.uniform1i(shader.getUniformLocation("uLabelMode"), 0); // reset mesh flag
	}

	/**
	 * Render terrain mesh.
	 * @param elevation Elevation of terrain mesh.
	 */
	private void renderTerrain(float elevation) {
		// set up terrain texture
		gl.activeTexture(TextureUnit.TEXTURE0);
		// The terrain texture is sampled from unit 0.
		terrainTexture.bind();
		gl.uniform1i(shader.getUniformLocation("uUseTextures"), 1); // shader uniform

		// set mesh flags
		gl.uniform1i(shader.getUniformLocation("uTerrainMode"), 1); // mesh flag
		gl.uniform1f(shader.getUniformLocation("uShadowScale"), shadowScale);
		gl.uniform1f(shader.getUniformLocation("uTerrainElevation"), elevation);
		gl.uniform1i(shader.getUniformLocation("uContourLines"), showContourLines ? 1 : 0);
		// With dynamic contours, lines are based at 0 with step 1. Otherwise they are based at the
		// terrain elevation with step mountainScale / 10, which is 0.5 at scale 5.
		if (dynamicContours) {
			// position contours globally as absolute altitude
			gl.uniform1f(shader.getUniformLocation("uBaseContourElevation"), 0);
			gl.uniform1f(shader.getUniformLocation("uContourStep"), 1f);
		} else {
			// position contours relatively as height above terrain base
			gl.uniform1f(shader.getUniformLocation("uBaseContourElevation"), elevation);
			gl.uniform1f(shader.getUniformLocation("uContourStep"), mountainScale / 10f);
		}

		terrainMesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
		terrainMesh.setNormalIndex(-1); // do not use normals
		terrainMesh.setTexCoordIndex(-1); // do not use texture coordinates
		// The barycentric attribute is attached only in wireframe mode; otherwise index -1
		// detaches it.
		terrainMesh.setBaricentricIndex(showWireframe ? shader.getAttributeLocation("aBaricentric") : -1); // hide optional
		gl.uniform1i(shader.getUniformLocation("uWireframe"), showWireframe ? 1 : 0);

		MatrixStack.MODELVIEW.push();
		MatrixStack.MODELVIEW.translate(0, elevation, 0);
		// The terrain is scaled tenfold in x and z and moved to the water-adjusted elevation;
		// pickfbo applies the same transform.
		MatrixStack.MODELVIEW.scale(10f, 1f, 10f);
		gl.uniformMatrix(shader.getUniformLocation("uModelViewMatrix"), MatrixStack.MODELVIEW.get());
		MatrixStack.MODELVIEW.getInvertTranspose(nMatrix);
		gl.uniformMatrix(shader.getUniformLocation("uNormalMatrix"), nMatrix);
		MatrixStack.MODELVIEW.pop();

		// draw terrain
		gl.uniform4f(shader.getUniformLocation("uDiffuseColor"), 0f, 0.5F, 0f, 1f);
		// Drawn with a green diffuse colour.
		terrainMesh.draw();

		// reset mesh flag
		gl.uniform1i(shader.getUniformLocation("uTerrainMode"), 0);
	}

	/**
	 * Render water plane.
	 */
	private void renderOcean() {
		// The ocean is untextured but keeps normals for lighting.
		gl.uniform1i(shader.getUniformLocation("uUseTextures"), 0); // shader uniform
		oceanMesh.setPositionIndex(shader.getAttributeLocation("aPosition"));
		oceanMesh.setNormalIndex(shader.getAttributeLocation("aNormal"));

		// scale 
		MatrixStack.MODELVIEW.push();
		// A 1000-fold horizontal scale with no translation keeps the ocean flat at y = 0 and far
		// wider than the terrain's tenfold scale.
		MatrixStack.MODELVIEW.scale(1000f, 1f, 1000f);
		gl.uniformMatrix(shader.getUniformLocation("uModelViewMatrix"), MatrixStack.MODELVIEW.get());
		MatrixStack.MODELVIEW.getInvertTranspose(nMatrix);
		gl.uniformMatrix(shader.getUniformLocation("uNormalMatrix"), nMatrix);
		MatrixStack.MODELVIEW.pop();

		// draw
		gl.uniform4f(shader.getUniformLocation("uDiffuseColor"), 0f, 0f, 1f, 0.75F);
		// The diffuse alpha of 0.75 lets the terrain show through where it lies below y = 0.
		oceanMesh.draw();
	}

	/**
	 * Render particles.
	 * @param elevation Elevation of terrain mesh.
	 */
	private void renderParticles(float elevation) {
		// The particle sprite is null until its asynchronous load succeeds; until then, no
		// particles are drawn.
		if (heightmapTexture == null || particleTexture == null) {
			return;
		}
		
		// Heightmap on unit 1 and sprite on unit 2; uElevationScale passes the current mountain
		// scale to the shader.
		gl.activeTexture(TextureUnit.TEXTURE1);
		heightmapTexture.bind();
		gl.uniform1i(shader.getUniformLocation("uHeightmapSampler"), 1); // heightmap texture unit

		gl.activeTexture(TextureUnit.TEXTURE2);
		particleTexture.bind();
		gl.uniform1i(shader.getUniformLocation("uParticleSampler"), 2); // particle texture unit
		gl.uniform1f(shader.getUniformLocation("uElevationScale"), mountainScale);

		// translate particles to plane center
		MatrixStack.MODELVIEW.push();
		// Applied to vertices in reverse order: scale, then translate, then rotate. Map x becomes
		// -(20x/w - 10) = 10(1 - 2x/w), matching toWorld; with w 200 and x 50, the result is 5.
		MatrixStack.MODELVIEW.rotateY((float)Math.PI);
		MatrixStack.MODELVIEW.translate(-10, elevation, -10); // shift to mesh origin
		// scale to image size
		MatrixStack.MODELVIEW.scale((float)(20.0 / space.getWidth()), 1, (float)(20.0 / space.getHeight()));
		// One model-view matrix serves every particle set.
		gl.uniformMatrix(shader.getUniformLocation("uModelViewMatrix"), MatrixStack.MODELVIEW.get());
		MatrixStack.MODELVIEW.pop();

		for (Particles p : particles) {
			CompositeMesh composite = (CompositeMesh)p.getData();

			// set mesh flags and uniform render parameters 
			gl.uniform1f(shader.getUniformLocation("uParticleSize"), p.getSize());
			// A missing fill or stroke colour is sent as all-zero, fully transparent.
			if (p.getFillColor() != null) {
				gl.uniform4f(shader.getUniformLocation("uFillColor"),
						GraphicsUtils.toRedf(p.getFillColor()),
						GraphicsUtils.toGreenf(p.getFillColor()),
						GraphicsUtils.toBluef(p.getFillColor()),
						GraphicsUtils.toAlpha(p.getFillColor()));				
			} else {
				gl.uniform4f(shader.getUniformLocation("uFillColor"), 0, 0, 0, 0);
			}
			if (p.getStrokeColor() != null) {
				gl.uniform4f(shader.getUniformLocation("uStrokeColor"), 
						GraphicsUtils.toRedf(p.getStrokeColor()),
						GraphicsUtils.toGreenf(p.getStrokeColor()),
						GraphicsUtils.toBluef(p.getStrokeColor()),
						GraphicsUtils.toAlpha(p.getStrokeColor()));
			} else {
				gl.uniform4f(shader.getUniformLocation("uStrokeColor"), 0, 0, 0, 0);
			}

			// draw particles
			for (AbstractMesh item : composite) {
				// Items without a mode flag are drawn without a flag change.
				String modeFlag = composite.getModeFlag(item);
				if (modeFlag != null) {
					gl.uniform1i(shader.getUniformLocation(modeFlag), 1);
				}
				item.draw();
				if (modeFlag != null) {
					gl.uniform1i(shader.getUniformLocation(modeFlag), 0);
				}
			}
		}
	}

	/**
	 * Set the background color to render with.
	 */
	@Override
	public void setBackgroundColor(Integer color) {
		// Only stored; no drawing code reads it.
		bkgColor = color;
	}
	
	/**
	 * Project a coordinate point to a world point with "flat" elevation.
	 * @param point Coordinate point.
	 * @return Vector in world coordinates.
	 */
	private Vector3f toWorld(CoordPoint point) {
		// Map x to world x: 0 → 10, w/2 → 0, w → -10; with w 200 and x 50, the result is 5. Map y
		// maps the same way to world z, with height fixed at 0.
		float x = 10f * (float) (1f - 2 * point.getX() / space.getWidth());
		float z = 10f * (float) (1f - 2 * point.getY() / space.getHeight());
		return new Vector3f(x, 0f, z);
	}

	/**
	 * Map a horizontal coordinate distance to a world distance in the x-z plane.
	 * @param size Coordinate distance size.
	 * @return Distance in world coordinates.
	 */
	private float toWorld(double size) {
		// Sizes scale by width only: 20 on a 200-wide space gives 2 world units.
		return 10f * (float) (2 * size / space.getWidth());
	}

	/**
	 * Gets size of a pixel at the view center converted to world coordinates.
	 * @return Pixel world length at center
	 */
	private float pixelSizeAtCenter() {
		// define view space rectangle
		CoordPoint c0 = new CoordPoint(getViewWidth()/2, getViewHeight()/2);
		// The view-center pixel and its diagonal neighbour, using integer halves of the view size.
		CoordPoint c1 = new CoordPoint(c0.getX() + 1, c0.getY() + 1);
		// project rectangle to world
		Vector3f p0 = toWorld(toCoord(c0));
		// Goes through toCoord, so the pick buffer answers where there is terrain and the
		// ground-plane ray answers elsewhere.
		Vector3f p1 = toWorld(toCoord(c1));
		CoordBox pixel = new CoordBox(p0.x, p0.z, p1.x - p0.x, p1.z - p0.z);
		// normalize and return largest dimension
		pixel.normalize();
		// Normalizing handles negative extents from the flipped world axes; the larger side is
		// used as one pixel's world length.
		return (float) Math.max(pixel.getWidth(), pixel.getHeight());
	}

	/**
	 * Re-projects a view coordinate transformation back to a map coordinate.
	 * @param viewPt View coordinate point.
	 * @return Projected map coordinate point.
	 */
	@Override
	public CoordPoint toCoord(CoordPoint viewPt) {
		CoordPoint coord = null;

		// try frame buffer extraction method first
		if (pickFrameBuffer != null) {
			// Reads a single RGBA pixel from the pick buffer filled by the last pick pass.
			gl.bindFramebuffer(FramebufferTarget.FRAMEBUFFER, pickFrameBuffer);
			Uint8Array pixels = Uint8Array.create(4);
			// WebGL rows count up from the bottom while view y counts down from the top, so the
			// row is flipped: y=0 reads row getViewHeight() - 1.
			gl.readPixels((int)viewPt.getX(), getViewHeight() - 1 - (int)viewPt.getY(), 1, 1, PixelFormat.RGBA, PixelType.UNSIGNED_BYTE, pixels);
			gl.bindFramebuffer(FramebufferTarget.FRAMEBUFFER, null);

			// Channels 0 and 2 hold the high and low bytes of x, and channels 1 and 3 those of y;
			// xhi 1 with xlo 44 gives 300, so coordX = width - 300.
			int xhi = pixels.get(0);
			int zhi = pixels.get(1);
			int xlo = pixels.get(2);
			int zlo = pixels.get(3);
			// An all-zero pixel is the cleared background, with no terrain there, so the ray-cast
			// fallback below is used.
			if (xhi != 0 || zhi != 0 || xlo != 0 || zlo != 0) {
				// compute map coordinates from the pixel color channels
				double coordX = space.getWidth() - ((xhi << 8) | xlo);
				double coordY = space.getHeight() - ((zhi << 8) | zlo);
				coord = new CoordPoint(coordX, coordY);
			}
		}

		// Fallback: cast a ray from the pixel through the camera onto the flat y = 0 plane,
		// ignoring terrain height and elevation.
		if (coord == null) {
			// push scene matrices
			MatrixStack.PROJECTION.push();
			setupCamera();

			// compute ray from near and far view plane (going to screen to infinity)
			Rectangle rect = new Rectangle(0d, 0d, getViewWidth(), getViewHeight());
			float x = (float)viewPt.getX();
			// Unproject works in bottom-up window coordinates, so the view y is flipped.
			float y = (float)(getViewHeight() - viewPt.getY());

			// unproject, have inverse matrix available
			Vector3f viewNear = new Vector3f(x, y, 0f);
			// Depths 0 and 1 give points on the near and far planes; the line through them is the
			// pick ray.
			Vector3f rayNear = MatrixUtils.unproject(viewNear, MatrixStack.MODELVIEW.get(), MatrixStack.PROJECTION.get(), rect);

			Vector3f viewFar = new Vector3f(x, y, 1f);
			Vector3f rayFar = MatrixUtils.unproject(viewFar, MatrixStack.MODELVIEW.get(), MatrixStack.PROJECTION.get(), rect);
			MatrixStack.PROJECTION.pop();

			// define Y = 0 plane
			Vector3f normal = new Vector3f(0, 1, 0);
			Vector3f origin = new Vector3f(0, 0, 0);

			// compute plane and line intersection
			Vector3f planeCross = Geom3d.computePlaneLineInteresection(normal, origin, rayNear, rayFar);
			// The assert only fires with assertions enabled.
			assert (planeCross != null) : "Camera is on the plane?";
			
			// scale world distance to coordinates, add preset 1/2 display width as origin, then convert to normalized
			planeCross.scale(1f/10f);
			// Reverses toWorld: world x 5 becomes 0.5, then 1.5, then 0.75, then (1 - 0.75) × 200
			// = 50 on a 200-wide space.
			planeCross.add(new Vector3f(1, 0, 1));
			planeCross.scale(0.5f);
			coord = new CoordPoint((1f - planeCross.x) * space.getWidth(), (1f - planeCross.z) * space.getHeight());
		}

		// Returns the pick-buffer result when terrain was hit, otherwise the ground-plane
		// intersection.
		return coord;
	}
	
	/**
	 * Projects a map coordinate, at "flat" elevation, through the camera to a view point: the
	 * inverse of the ray cast in toCoord.
	 * @param coord Map coordinate point.
	 * @return View coordinate point.
	 */
	@Override
	public CoordPoint toView(CoordPoint coord) {
		// Projects at flat elevation, so points on raised or sunken terrain map to where the y = 0
		// plane would appear.
		MatrixStack.PROJECTION.push();
		setupCamera();
		Rectangle rect = new Rectangle(0d, 0d, getViewWidth(), getViewHeight());
		// project returns window coordinates that count up from the bottom edge.
		Vector3f view = MatrixUtils.project(toWorld(coord), MatrixStack.MODELVIEW.get(), MatrixStack.PROJECTION.get(), rect);
		MatrixStack.PROJECTION.pop();

		// flip back from bottom-up window coordinates
		return new CoordPoint(view.x, getViewHeight() - view.y);
	}

	@Override
	public void onResize() {
		// A resize invalidates the pick buffer size; render also reallocates it when it sees the
		// new view size.
		pickFrameBufferDirty = true;
		requestAnimationFrame();
	}

	@Override
	public boolean coordWithinBounds(Shape shape, int x, int y) {
		// No shape is ever reported under a point by this class.
		return false;
	}

	/**
	 * Returns true unconditionally.
	 */
	@Override
	public boolean isVectorBased() {
		return true;
	}

	@Override
	public String toImageURL(CoordBox viewport, int width, int height, String type) {
		 // The viewport, width and height arguments are not used; the current canvas contents are
		 // encoded as a data URL of the given type, which relies on the preserved drawing buffer.
		 return surface.toDataUrl(type);
	}
}
