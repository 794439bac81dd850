/*
 * GWT client bundle supplying the vertical slider's stylesheet and knob images through one shared
 * INSTANCE made by deferred binding. Each accessor is tied by @Source to a file beside this
 * interface, and the CSS interface exposes class names for the shell, its focused state and the
 * knob.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public interface SliderBarVerticalResources extends ClientBundle {

  static SliderBarVerticalResources INSTANCE = GWT.create(SliderBarVerticalResources.class);

  @Source("SliderBarVertical.css")
  SliderBarVerticalResourcesCss sliderBarCss();

  @Source("sliderVerticalFlat.gif")
  ImageResource slider();

  @Source("sliderDisabledVerticalFlat.gif")
  ImageResource sliderDisabled();

  @Source("sliderSlidingVerticalFlat.gif")
  ImageResource sliderSliding();

  /**
   * Marked to repeat vertically so the ruler image can tile along the slider's height.
   */
  @Source("sliderVerticalBkg.gif")
  @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
  ImageResource sliderRuler();

  static interface SliderBarVerticalResourcesCss extends CssResource {

    String sliderBarVerticalShell();

    String sliderBarVerticalShellFocused();

    String sliderBarVerticalKnob();

  }

}
