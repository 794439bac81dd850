package com.selririx.themescape.client.api.impl;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.selririx.themescape.client.api.OptionItem;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("OptionItem")
@ExportPackage("")
public class OptionItemImpl<E extends Enum<?>> implements OptionItem {

  /**
   * May be null; getValue and getName handle that case differently.
   */
  private final E backedEnum;
  private final Renderer<E> renderer;
  private final String nullValue;


  /**
   * Constructed by OptionFactory using values injected by Guice and passed in by whoever creates an OptionItemImpl. The
   * OptionItem family is intended to be used to create labels for enumerated values for a variety of purposes. They
   * provide a way to map these values to UI element names. The instances created can specify the value to use when the
   * enumerated instance is null.
   * 
   * @param renderer
   *          An instance that implements the Renderer class for the Enum instance representation in the UI
   * @param enumInstance
   *          the enum instance to be backed by this API interface. May be null
   * @param nullValue
   *          the value to be used/returned in getValue() in case backedEnum is null. Never null
   */
  @Inject
  @NoExport
  public OptionItemImpl(Renderer<E> renderer, @Assisted Enum enumInstance, @Assisted String nullValue) {
    this.renderer = renderer;
    // Unchecked cast: an enum of the wrong type is not detected here, only when the renderer
    // receives it.
    this.backedEnum = (E) enumInstance;
    this.nullValue = nullValue;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  @Export
  public String getValue() {
    // Returns the constant's name, not its display text; for example SelectionMode.CIRCLE yields
    // "CIRCLE".
    return backedEnum != null ? backedEnum.name() : nullValue;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  @Export
  public String getName() {
    // A null enum is passed to the renderer as is: SelectionModeRenderer turns it into the "all"
    // label, MouseModeRenderer throws.
    return renderer.render(backedEnum);
  }


  /**
   * Package-private and not exported, so it is reachable only from Java code in this package.
   */
  @NoExport
  E getBackedEnum() {
    return backedEnum;
  }
}
