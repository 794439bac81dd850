/*
 * An image shape whose content comes from a URL fixed at construction. Every constructor funnels
 * into the eight-argument one, which hands the geometry to ImageShape and queues a DATA update.
 */
package com.selririx.themescape.client.graphics.shape;

public class UrlImageShape extends ImageShape {
	private final String url;

	public UrlImageShape(int order, String url, boolean scaleToFit) {
		this(order, url, scaleToFit, false, Alignment.LEFT_TOP);
	}

	public UrlImageShape(int order, String url, boolean scaleToFit, boolean isDraft) {
		this(order, url, scaleToFit, isDraft, Alignment.LEFT_TOP);
	}
	
	public UrlImageShape(int order, String url, boolean scaleToFit, boolean isDraft, Alignment alignment) {
		// scaleToFit becomes the width and height: 0 for both when true, -1 for both when false,
		// with the image placed at 0,0.
		this(order, url, 0, 0, scaleToFit ? 0 : -1, scaleToFit ? 0 : -1, isDraft, alignment);
	}

	public UrlImageShape(int order, String url, int x, int y, boolean isDraft, Alignment alignment) {
		// Passes -1 for both sizes, the same values as scaleToFit false.
		this(order, url, x, y, -1, -1, isDraft, alignment);
	}
	
	public UrlImageShape(int order, String url, int x, int y, int width, int height, boolean isDraft, Alignment alignment) {
		super(order, x, y, width, height, isDraft, alignment);

		assert url != null;
		this.url = url;
		updateSet.add(Update.DATA);
	}
	
	public String getUrl() {
		return url;
	}

}
