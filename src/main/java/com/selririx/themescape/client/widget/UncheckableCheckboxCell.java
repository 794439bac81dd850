/*
 * Renders a GWT checkbox cell as raw HTML: a checked box when the effective value is true,
 * otherwise a disabled unchecked box, with the tooltip as the title of each. Pending view data for
 * a row overrides the model value until the two agree. Both inputs use tabindex -1, so keyboard
 * focus skips them.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * A {@link Cell} used to render a checkbox.
 */
public class UncheckableCheckboxCell extends CheckboxCell {

  private String tooltip = "";

  /**
   * Construct a new {@link UncheckableCheckboxCell}.
   */
  public UncheckableCheckboxCell(boolean dependsOnSelection, boolean handlesSelection, String tooltip) {
    super(dependsOnSelection, handlesSelection);
    this.tooltip = tooltip;
  } 

  private static Template template = GWT.create(Template.class);

  @Override
  public void render(Context context, Boolean value, SafeHtmlBuilder sb) {

    // Get the view data.
    Object key = context.getKey();
    Boolean viewData = getViewData(key);
    // View data equal to the model value is stale, so it is cleared. For example, view data true
    // with value true is dropped and the model value is used.
    if (viewData != null && viewData.equals(value)) {
      clearViewData(key);
      viewData = null;
    }

    // A null value always yields the disabled box, even when the view data is true.
    if ((value != null) && ((viewData != null) ? viewData : value)) {
      sb.append(template.INPUT_CHECKED(tooltip));
    } else {
      sb.append(template.INPUT_UNCHECKED_DISABLED(tooltip));
    }
  }

  /**
   * An html template used by this cell.
   */
  interface Template extends SafeHtmlTemplates {
    @Template("<input type=\"checkbox\" title=\"{0}\" tabindex=\"-1\" checked/>")
    SafeHtml INPUT_CHECKED(String tooltip);

    @Template("<input type=\"checkbox\" title=\"{0}\" tabindex=\"-1\" disabled=\"disabled\"/>")
    SafeHtml INPUT_UNCHECKED_DISABLED(String tooltip);
  }
}
