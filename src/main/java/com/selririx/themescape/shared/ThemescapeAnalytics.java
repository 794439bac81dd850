package com.selririx.themescape.shared;

/**
 * Tracking hooks declared native, so their bodies live outside Java. Each hands the call on to the
 * host page's analytics queue (_gaq) where the page defines one, and does nothing otherwise.
 */
public class ThemescapeAnalytics {

    public static native void trackEvent(String category, String action) /*-{
        if ($wnd._gaq && $wnd._gaq.push) {
            $wnd._gaq.push(['_trackEvent', category, action]);
        }
    }-*/;

    public static native void trackEventWitlLabel(String category, String action, String label) /*-{
        if ($wnd._gaq && $wnd._gaq.push) {
            $wnd._gaq.push(['_trackEvent', category, action, label]);
        }
    }-*/;

    public static native void setContentType(String contentType) /*-{
        if ($wnd._gaq && $wnd._gaq.push) {
            $wnd._gaq.push(['_setCustomVar', 1, 'ContentType', contentType, 3]);
        }
    }-*/;
}
