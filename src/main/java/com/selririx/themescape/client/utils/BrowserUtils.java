package com.selririx.themescape.client.utils;

import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.NativeEvent;

public class BrowserUtils {
	/**
	 * Without a global require function, the raw wheelDelta is divided by the jQuery mousewheel
	 * adjustOldDeltas setting. Otherwise the plugin's normalizeVelocity handles the event.
	 */
	public static native float normalizeMouseWheelVelocity(NativeEvent evt) /*-{ 
		if (!$wnd.require) return evt.wheelDelta / $wnd.jQuery.event.special.mousewheel.settings.adjustOldDeltas;
		return $wnd.jQuery.event.special.mousewheel.normalizeVelocity(evt) }-*/;
	/**
	 * documentMode exists only in Internet Explorer. In other browsers it is undefined, so this
	 * comparison is false.
	 */
	public static native boolean isIE8orLower() /*-{ if($doc)return $doc.documentMode <= 8; return false; }-*/;
	public static native boolean isIE9orHigher() /*-{ if($doc)return $doc.documentMode >= 9; return false; }-*/;
	public static native boolean isIE11() /*-{ if($doc)return $doc.documentMode == 11; return false; }-*/;
	public static native boolean isIE() /*-{ if($doc)return $doc.documentMode; return false; }-*/;
	/**
	 * On the contentDocument path s is inserted as raw HTML at the end of head, so it must carry
	 * its own style element. Only the contentWindow path wraps s in style tags.
	 */
	public static final native void addFrameCss(IFrameElement f, String s) /*-{
	    if (f.contentDocument) {f.contentDocument.head.insertAdjacentHTML( "beforeend", s )}
	    else if (f.contentWindow) {f.contentWindow.document.write("<style type='text/css'>" + s + "</style>");} 
	}-*/;
	/**
	 * close() ends the write stream so the frame can finish loading. Writing to a closed document
	 * first replaces its whole content.
	 */
	public static final native void setFrameHtml(IFrameElement f, String s) /*-{
		if (f.contentDocument) { f.contentDocument.write(s); f.contentDocument.close(); }
		else if (f.contentWindow) { f.contentWindow.document.open(); f.contentWindow.document.write(s); f.contentWindow.document.close(); }
	}-*/;
}
