package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;

/**
 * Shows an image, the tree's open or closed icon, and hands a click to the column's field
 * updater. A null value shows nothing.
 */
public class ClickableImageResourceCell extends AbstractCell<ImageResource> {

  public ClickableImageResourceCell() {
    super("click");
  }

  @Override
  public void render(Context context, ImageResource value, SafeHtmlBuilder sb) {
    if (value != null) {
      sb.append(AbstractImagePrototype.create(value).getSafeHtml());
    }
  }

  @Override
  public void onBrowserEvent(Context context, Element parent, ImageResource value, NativeEvent event,
      ValueUpdater<ImageResource> valueUpdater) {
    super.onBrowserEvent(context, parent, value, event, valueUpdater);
    if (value != null && valueUpdater != null && "click".equals(event.getType())) {
      valueUpdater.update(value);
    }
  }
}
