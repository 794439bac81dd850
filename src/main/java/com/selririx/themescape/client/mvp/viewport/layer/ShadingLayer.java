/*
 * Requests a relief image for each opened map from the image servlet and places it over the map
 * area at its own z-index. WebGL graphics get a power-of-two heightmap and other graphics a
 * pre-shaded image. The configured width and height are passed along only when both are set. The
 * layer listens for map openings only when the injected render flag is on.
 */
package com.selririx.themescape.client.mvp.viewport.layer;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.dispatch.ServletMapper;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.graphics.shape.ImageShape;
import com.selririx.themescape.client.graphics.shape.UrlImageShape;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.shared.CoordBox;

import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

public class ShadingLayer extends AbstractLayer implements MapOpenedEventHandler {
	
	private static Logger logger = Logger.getLogger(ShadingLayer.class.getName());
		
	private final ServletMapper servletMapper;
	
	private final int shadingWidth, shadingHeight, shadingZIndex;
	
	/**
	 * Field-injected, so it is set after the constructor has run; onBind reads it to decide
	 * whether the layer listens for map openings at all.
	 */
	@Inject @Named("rsl")
	private boolean render = true;
	
	private ImageShape imageShape;

	@Inject
	public ShadingLayer(EventBus eventBus, DispatchAsync dispatcher, final ServletMapper servletMapper, ViewportDisplay display, 
			MainDisplay mainDisplay, ViewportModel viewport, @Named("shw") int shadingWidth, 
			@Named("shh") int shadingHeight, @Named("shzi") int shadingZIndex){
		super(eventBus, dispatcher, display, viewport, mainDisplay);		
		this.servletMapper = servletMapper;
		this.shadingWidth = shadingWidth;
		this.shadingHeight = shadingHeight;
		this.shadingZIndex = shadingZIndex;
	}
	
	@Override
	void onBind() {
		if(render){
			eventBus.addHandler(MapOpenedEvent.TYPE, this);
		}	
	}
	
	@Override
	public void onMapOpened(MapOpenedEvent event) {
		CoordBox extents = event.getResult().getExtents();
		
		StringBuilder url = servletMapper.mapPath("../ImageServlet");
				
		// is webgl? request a heightmap, otherwise a shading image
		if (display.getGraphics().toString().toLowerCase().contains("webgl")) {
			url.append("?provider=heightmap&powerof2=1");					
		} else {
			url.append("?provider=shading");						
		}		
		
		// shading underlay - if shading width and height have been set use them
		if (shadingWidth != 0 && shadingHeight != 0) {		
			// Both sizes must be non-zero: with width 512 and height 0, neither parameter is sent.
			url.append("&w=").append(shadingWidth);
			url.append("&h=").append(shadingHeight);
		}
		url.append("&mapid=").append(event.getResult().getMapId());
		
		url.append("&stamp=").append(System.currentTimeMillis()); // force reload
		
		// The previous image is hidden, not removed from the graphics, before its replacement is
		// created.
		if (imageShape != null) {
			imageShape.setVisible(false);
		}
		imageShape = new UrlImageShape(shadingZIndex, url.toString(), true, true);
		// Placed at the origin and sized to the extents' width and height, so extents of 800 by
		// 600 give an 800 by 600 image at (0, 0).
		imageShape.setCoords(0, 0, (int)extents.getWidth(), (int)extents.getHeight());
		display.getGraphics().add(imageShape);
	}
	
}
