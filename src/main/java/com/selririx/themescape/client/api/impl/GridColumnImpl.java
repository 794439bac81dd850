/*
 * Wraps one column of a cell table so script callers can change its width and sortable flag. Each
 * setter writes straight through to the table or column, and no state is kept besides the three
 * references.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.selririx.themescape.client.api.GridColumn;
import com.selririx.themescape.client.api.GridColumnLayoutModel;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;

@Export("GridColumn")
@ExportPackage("")
public class GridColumnImpl implements GridColumn {

  private final GridColumnLayoutModel owner;
  private final AbstractCellTable grid;
  private final Column column;


  public GridColumnImpl(GridColumnLayoutModel owner, AbstractCellTable grid, Column column) {
    this.owner = owner;
    this.grid = grid;
    this.column = column;
  }


  @Override
  public GridColumnLayoutModel getOwner() {
    return owner;
  }


  @Override
  public void setWidth(String width) {
    // The width is a CSS length string given to the table, which applies it to this column only.
    grid.setColumnWidth(column, width);
  }


  @Override
  public void setSortable(boolean sortable) {
    column.setSortable(sortable);
  }

}
