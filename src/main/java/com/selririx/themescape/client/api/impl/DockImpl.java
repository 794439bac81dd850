/*
 * Describes one side of a DockLayoutModelImpl: its direction, an optional size and an element to
 * place there. Changing the size asks the owner to lay out again, while setting the element only
 * stores it.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.selririx.themescape.client.api.Dock;
import com.selririx.themescape.client.api.DockLayoutModel;
import com.selririx.themescape.client.api.JsElement;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("Dock")
@ExportPackage("")
public class DockImpl implements Dock {

  private final DockLayoutPanel.Direction dir;

  private final DockLayoutModelImpl owner;

  /**
   * Null until setSize is called; getNullableSize exposes that null, while getSize reports 0.
   */
  private Double size;

  private JsElement elementToSet;

  @NoExport
  DockImpl(DockLayoutModelImpl owner, DockLayoutPanel.Direction dir) {
    this.owner = owner;
    this.dir = dir;
  }

  @NoExport
  public DockLayoutPanel.Direction getDir() {
    return dir;
  }

  @NoExport
  Double getNullableSize() {
    return size;
  }

  public DockLayoutModel getOwner() {
    return owner;
  }

  public double getSize() {
    return size != null ? size : 0;
  }

  /**
   * Every call re-lays out the owner, even when the size is unchanged, except from within the
   * owner's own layout pass.
   */
  public void setSize(double size) {
    this.size = size;
    owner.updateLayout();
  }

  @NoExport
  public Element getElement() {
    return elementToSet;
  }

  @Override
  public void setElement(JsElement elem) {
    // Unlike setSize, this does not call updateLayout.
    this.elementToSet = elem;

  }
}
