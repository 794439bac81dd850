/*
 * Contract for link-like widgets with text, target, download name, href and click; callers check
 * supportsDownloadAttribute before using the download name.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.ui.HasText;

public interface HasHref extends HasText {
    boolean supportsDownloadAttribute();

    void setTarget(String target);

    String getTarget();

    void setDownload(String filename);

    String getDownload();

    void setHref(String url);

    String getHref();

    void setURI(SafeUri uri);

    SafeUri getURI();

    void click();
}
