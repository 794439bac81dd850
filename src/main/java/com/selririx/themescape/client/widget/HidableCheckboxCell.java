package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * A checkbox that a null value hides: parent rows, and the header in single mode.
 */
public class HidableCheckboxCell extends CheckboxCell {

  public HidableCheckboxCell(boolean dependsOnSelection, boolean handlesSelection) {
    super(dependsOnSelection, handlesSelection);
  }

  @Override
  public void render(Context context, Boolean value, SafeHtmlBuilder sb) {
    if (value != null) {
      super.render(context, value, sb);
    }
  }
}
