/*
 * Exposes a Frame through HasHref so that code written for links can point the frame at a URL.
 * Only setHref, setURI and getHref are backed by the frame's URL; every other method throws
 * UnsupportedOperationException.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.ui.Frame;

public class HasHrefFrameAdapter implements HasHref {
    private final Frame frame;

    public HasHrefFrameAdapter(Frame frame) {
        this.frame = frame;
    }

    @Override
    public boolean supportsDownloadAttribute() {
        // Always false, which lets callers skip the download methods, since those throw here.
        return false;
    }

    @Override
    public void setTarget(String target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTarget() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDownload(String filename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDownload() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHref(String url) {
        frame.setUrl(url);
    }

    @Override
    public String getHref() {
        // Reads back the URL the frame currently holds.
        return frame.getUrl();
    }

    @Override
    public void setURI(SafeUri uri) {
        // Uses Frame's SafeUri overload; getURI has no frame counterpart and throws.
        frame.setUrl(uri);
    }

    @Override
    public SafeUri getURI() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void click() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getText() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setText(String text) {
        throw new UnsupportedOperationException();
    }
}
