package com.selririx.themescape.shared;

/**
 * Tracking hooks declared native, so their bodies live outside Java.
 */
public class ThemescapeAnalytics {

    public static native void trackEvent(String category, String action);

    public static native void trackEventWitlLabel(String category, String action, String label);

    public static native void setContentType(String contentType);
}
