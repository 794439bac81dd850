/*
 * Passes every HasHref call on to a single Anchor widget: href, target and text are read from it
 * and written through it, so the anchor holds all the state. The download attribute and the click
 * go straight to the anchor's DOM element.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.Anchor;

/**
 * Adapts an Anchor to HasHref, with the download attribute and a programmatic click.
 */
public class HasHrefAnchor implements HasHref {
    private final Anchor anchor;

    public HasHrefAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean supportsDownloadAttribute() {
        // A feature test on the element: browsers that support the download attribute expose a
        // download property on anchor elements.
        return hasDownload(anchor.getElement());
    }

    private static native boolean hasDownload(Element element) /*-{
        return 'download' in element;
    }-*/;

    @Override
    public void setTarget(String target) {
        anchor.setTarget(target);
    }

    @Override
    public String getTarget() {
        return anchor.getTarget();
    }

    @Override
    public void setDownload(String filename) {
        anchor.getElement().setAttribute("download", filename);
    }

    @Override
    public String getDownload() {
        return anchor.getElement().getAttribute("download");
    }

    @Override
    public void setHref(String url) {
        anchor.setHref(url);
    }

    @Override
    public String getHref() {
        return anchor.getHref();
    }

    @Override
    public void setURI(SafeUri uri) {
        anchor.setHref(uri);
    }

    @Override
    public SafeUri getURI() {
        return UriUtils.fromTrustedString(anchor.getHref());
    }

    @Override
    public void click() {
        // Dispatches a real DOM click, so the browser follows the href with the current target and
        // download settings, as if the user had clicked.
        click(anchor.getElement());
    }

    private static native void click(Element element) /*-{
        element.click();
    }-*/;

    @Override
    public String getText() {
        return anchor.getText();
    }

    @Override
    public void setText(String text) {
        anchor.setText(text);
    }
}
