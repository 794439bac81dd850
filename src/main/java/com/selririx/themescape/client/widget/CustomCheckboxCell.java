package com.selririx.themescape.client.widget;

import com.google.gwt.cell.client.CheckboxCell;

/**
 * The document table's mark checkbox. It stands apart from row selection: a click marks the row
 * and does not select it.
 */
public class CustomCheckboxCell extends CheckboxCell {

  public CustomCheckboxCell() {
    super(false, true);
  }
}
