package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * The document table's mark checkbox. Its click marks the row at once, because the click also
 * makes the row current and the row's redraw would swallow the later change event.
 */
public class CustomCheckboxCell extends CheckboxCell {

  public CustomCheckboxCell() {
    super(false, false);
  }

  @Override
  public Set<String> getConsumedEvents() {
    Set<String> events = new HashSet<String>(super.getConsumedEvents());
    events.add("click");
    return events;
  }

  @Override
  public void onBrowserEvent(Context context, Element parent, Boolean value, NativeEvent event,
      ValueUpdater<Boolean> valueUpdater) {
    if ("click".equals(event.getType())) {
      InputElement input = parent.getFirstChild().cast();
      if (valueUpdater != null && input.isOrHasChild(Element.as(event.getEventTarget()))) {
        setViewData(context.getKey(), input.isChecked());
        valueUpdater.update(input.isChecked());
      }
      return;
    }
    super.onBrowserEvent(context, parent, value, event, valueUpdater);
  }
}
