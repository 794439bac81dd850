package com.selririx.themescape.client.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * All common GWT client bundle resources.
 * 
 * 
 */
public interface Resources2 extends ClientBundle {

	/**
	 * Several images here are followed by a Disabled counterpart, such as allImage and
	 * allImageDisabled. Keep these pairs together when adding one.
	 */
	@Source("db_all.png")
	ImageResource allImage();

	@Source("Reset-Disabled.png")
	ImageResource allImageDisabled();

	@Source("db_topic.png")
	ImageResource topicImage();

	@Source("db_contour.png")
	ImageResource contourImage();

	@Source("db_group.png")
	ImageResource groupImage();

	@Source("db_query.png")
	ImageResource queryImage();

	@Source("db_circle.png")
	ImageResource circleImage();

	@Source("SelectionModeCircle-Disabled.png")
	ImageResource circleImageDisabled();

	@Source("SelectionModeImplicitLinks2b.png")
	ImageResource linksImage();

	@Source("SelectionModeImplicitLinks2b-Disabled.png")
	ImageResource linkImageDisabled();

}
