/*
 * Wraps an image and adds a zoomable magnifier over it using the ddpowerzoomer jQuery plugin. The
 * first addPowerZoom call loads jQuery and then the plugin script, in that order, before applying
 * the zoom; later calls apply it at once. Power range, starting power and magnifier size are read
 * from fields at the moment the plugin is applied, so the setters must run before addPowerZoom.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;

public class Magnifier extends Composite {

    private Image image;
    /**
     * Defaults: start at power 2, with a range of 1 to 4 and a magnifier 100 by 100.
     */
    private int defaultPower = 2;
    private int minPower = 1;
    private int maxPower = 4;
    private int magnifierSize = 100;

    private boolean powerZoomInitialized;

    public Magnifier(Image image) {

        this.image = image;
        // Starts loading the image into the browser cache before it is shown.
        Image.prefetch(image.getUrl());
        initWidget(image);
    }

    public void setDefaultPower(int defaultPower) {
        this.defaultPower = defaultPower;
    }

    public void setMagnifierSize(int magnifierSize) {
        this.magnifierSize = magnifierSize;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setMinPower(int minPower) {
        this.minPower = minPower;
    }

    public void addPowerZoom(final String image2xUrl, final String image4xUrl) {
        if (powerZoomInitialized)
            addPowerZoom(image.getElement(), defaultPower, minPower, maxPower, magnifierSize, image2xUrl, image4xUrl);
        else {
            // The plugin script is injected only from jQuery's success callback, because the
            // plugin needs jQuery present; both paths are relative to the page's URL.
            ScriptInjector.fromUrl("../resources/js/jquery.min.js")
                    .setCallback(new Callback<Void, Exception>() {
                        public void onFailure(Exception reason) {
                            // On failure the flag stays false, so the next call tries loading the
                            // scripts again.
                            Window.alert("jquery.min.js Script load failed.");
                        }

                        public void onSuccess(Void result) {
                            ScriptInjector.fromUrl("../resources/js/ddpowerzoomer.js")
                                    .setCallback(new Callback<Void, Exception>() {
                                        public void onFailure(Exception reason) {
                                            Window.alert("ddpowerzoomer.js Script load failed.");
                                        }

                                        public void onSuccess(Void result) {
                                            addPowerZoom(image.getElement(), defaultPower, minPower, maxPower, magnifierSize, image2xUrl, image4xUrl);
                                            // Set after the zoom is applied, so later calls skip
                                            // script loading.
                                            powerZoomInitialized = true;
                                        }
                                    }).inject();
                        }
                    }).inject();
        }
    }

    /**
     * newurls maps powers 2 and 4 to higher-resolution images shown at those powers; magnifiersize
     * uses magnifierSize for both sides.
     */
    private native static void addPowerZoom(Element image,
                                            int defaultPower,
                                            int minPower,
                                            int maxPower,
                                            int magnifierSize,
                                            String newUrl2x,
                                            String newUrl4x) /*-{
     $wnd.jQuery(image).powerzoom({powerrange: [minPower, maxPower],
     defaultpower: defaultPower,
     magnifiersize : [magnifierSize, magnifierSize],
     viewerstyle: {overflow: 'hidden',  margin : 0, border : 'none', width : 645, }, // ONLY style expected!
     magnifierpos: {bottom:20, right:20}, // object specifying position
     newurls: {2 : newUrl2x, 4 : newUrl4x}, // key is power (must be integer), value is URL
     disablezoom: false, // disable zoom capabilities of scroll wheel functionality
     disableclick: false
     });
     }-*/;
}
