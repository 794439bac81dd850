/*
 * Maps each selection mode to its localized document table label and treats null as the
 * docTableSelAll choice. OptionItemImpl relies on this null case when its backed enum is null.
 */
package com.selririx.themescape.client.api.impl;

import com.google.gwt.text.shared.Renderer;
import com.google.inject.Inject;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.SelectionMode;

import java.io.IOException;

public class SelectionModeRenderer implements Renderer<SelectionMode> {

  private final UIMessages messages;


  @Inject
  public SelectionModeRenderer(UIMessages messages) {
    super();
    this.messages = messages;
  }


  @Override
  public String render(SelectionMode object) {
    // This null check must come before the switch, which would otherwise throw
    // NullPointerException on a null enum.
    if (object == null) {
      return messages.docTableSelAll();
    }
    switch (object) {
    case CIRCLE:
      return messages.docTableSelCircle();
    case CLUMP:
      return messages.docTableSelClump();
    case CONTOUR:
      return messages.docTableSelContour();
    case GROUP:
      return messages.docTableSelGroup();
    case LINKS:
      return messages.docTableSelLinks();
    case MANUAL:
      return messages.docTableSelManual();
    case MARK:
      return messages.docTableSelMarked();
    case TOPIC:
      return messages.docTableSelTopic();
    }
    // Any constant without a case above also ends here and gets the same label as null.
    return messages.docTableSelAll();
  }


  @Override
  public void render(SelectionMode object, Appendable appendable) throws IOException {
    appendable.append(render(object));
  }
}
