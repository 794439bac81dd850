/*
 * Turns each viewport mouse mode into its localized label from UIMessages. The Appendable variant
 * writes the same text to an output.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay.MouseMode;
import com.selririx.themescape.client.resources.UIMessages;

import java.io.IOException;

/**
 * Renderer to map mouse mode values to their resource text.
 */
public class MouseModeRenderer implements Renderer<MouseMode> {

  private final UIMessages messages;


  @Inject
  public MouseModeRenderer(UIMessages messages) {
    super();
    this.messages = messages;
  }


  @Override
  public String render(MouseMode object) {
    // A null mode throws NullPointerException here, because switching on a null enum does so.
    switch (object) {
    case NAVIGATION:
      return messages.viewportNavigationMode();
    case SIMPLE_SELECTION:
      return messages.viewportSimpleSelectionMode();
    case FREE_SELECTION:
      return messages.viewportFreeSelectionMode();
    case LABEL_EDIT:
      return messages.viewportLabelEditMode();
    default:
      // A constant without a case fails this assertion when assertions are enabled. Otherwise it
      // falls back to the navigation label.
      assert(false);
      return messages.viewportNavigationMode();
    }
  }


  @Override
  public void render(MouseMode object, Appendable appendable) throws IOException {
    appendable.append(render(object));
  }
}
