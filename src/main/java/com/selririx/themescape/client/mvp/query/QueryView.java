/*
 * Builds the search form from a UiBinder template and hands its widgets out only as narrow
 * interfaces (click, value, enabled, text, focus). The constructor sets the provided fields first,
 * binds, then wires two behaviours: Enter submits by clicking the search button, and choosing a
 * type swaps the prompt label. startProcessing and stopProcessing bracket a search. Resizing fits
 * the text area to its container at once and checks again half a second later.
 */
package com.selririx.themescape.client.mvp.query;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.ViewImpl;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.QueryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryView extends ViewImpl implements QueryDisplay,RequiresResize {
  @UiField(provided=true)
  Resources res;
  @UiField(provided=true)
  UIMessages msg;
  @UiField
  DockLayoutPanel root;
  @UiField
  Panel textContainer;
  @UiField(provided=true)
  ValueListBox<QueryType> queryType;
  @UiField
  Button searchButton;
  @UiField
  Button cancelButton;
  @UiField
  TextArea query;
  @UiField
  Label errorMessage;
  @UiField
  Label queryText;
  @UiField
  Image progressAnimation;

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  interface MyUiBinder extends UiBinder<Widget, QueryView> {}

  @Inject
  public QueryView(UIMessages messages,
                   Resources res,
                   @Named("debug") boolean debug,
                   @Named("query") LayoutModel<DockLayoutPanel> layout) {
    // These and queryType are provided fields, so they must be non-null before createAndBindUi
    // reads them.
    this.msg=messages;
    this.res=res;

    // Maps each type to its localized label; a null value renders as empty text, and the streaming
    // overload reuses the string one.
    queryType=new ValueListBox<>(new Renderer<QueryType>() {
      @Override
      public void render(QueryType value, Appendable appendable) throws IOException {
        appendable.append(render(value));
      }

      @Override
      public String render(QueryType value) {
        if (value==null) return "";
        switch (value) {
          case BOOLEAN:
            return messages.queryTypeBoolean();
          case TITLES:
            return messages.queryTypeDocumentIds();
          case ALL_THE_WORDS:
            return messages.queryTypeAllTheWords();
          case ANY_OF_THE_WORDS:
            return messages.queryTypeAnyOfTheWords();
          case LITERAL_PHRASE:
            return messages.queryTypeLiteralPhrase();
          case IDS:
            return messages.queryTypeDocumentGuids();
          default:
            assert false;
            return null;
        }
      }
    });
    queryType.setValue(QueryType.BOOLEAN);
    // Five types are always offered; IDS is added only when the debug flag is true.
    List<QueryType> list=new ArrayList<>(Arrays.asList(QueryType.BOOLEAN,QueryType.TITLES,QueryType.ALL_THE_WORDS,QueryType.ANY_OF_THE_WORDS,QueryType.LITERAL_PHRASE));
    if (debug)
      list.add(QueryType.IDS);
    queryType.setAcceptableValues(list);

    // Binding fills the @UiField members, so root, query and the buttons stay null until here;
    // attaching the layout and adding handlers must follow.
    initWidget(uiBinder.createAndBindUi(this));
    layout.attach(root);

    query.addKeyDownHandler(new KeyDownHandler() {
      @Override
      public void onKeyDown(KeyDownEvent event) {
        // Plain Enter submits. Shift+Enter, Enter while the button is disabled (as during
        // startProcessing) and any Enter in TITLES mode fall through and insert a newline.
        if (event.getNativeKeyCode()==KeyCodes.KEY_ENTER && searchButton.isEnabled() && !event.isShiftKeyDown() && queryType.getValue()!=QueryType.TITLES) {
          searchButton.click();
          // Both calls keep the submitting Enter from also adding a line break to the query.
          event.stopPropagation();
          event.preventDefault();
        }
      }
    });

    queryType.addValueChangeHandler(new ValueChangeHandler<QueryType>() {
      @Override
      public void onValueChange(ValueChangeEvent<QueryType> event) {
        QueryType val=event.getValue();
        // TITLES gets the document-id prompt; every other type gets the general query prompt.
        if (val==QueryType.TITLES)
          QueryView.this.queryText.setText(messages.queryDocumentIdText());
        else
          QueryView.this.queryText.setText(messages.queryText());
      }
    });

  }

  @Override
  public HasClickHandlers getSearchButton() {
    return searchButton;
  }

  @Override
  public HasClickHandlers getCancelButton() {
    return cancelButton;
  }

  @Override
  public HasValue<String> getQuery() {
    return query;
  }

  @Override
  public HasValue<QueryType> getType() {
    return queryType;
  }

  @Override
  public void startProcessing() {
    searchButton.setEnabled(false);
    progressAnimation.setVisible(true);
  }

  @Override
  public void stopProcessing() {
    searchButton.setEnabled(true);
    progressAnimation.setVisible(false);
    // Selecting and focusing the old query lets the user overtype it at once.
    query.selectAll();
    query.setFocus(true);
  }

  @Override
  public Focusable getFocusable() {
    return query;
  }

  @Override
  public HasText getErrorMessage() {
    return errorMessage;
  }

  @Override
  public HasEnabled getSearchEnable() {
    return searchButton;
  }

  @Override
  public HasEnabled getCancelEnabled() {
    return cancelButton;
  }

  /**
   * Height recorded by the last doResize, used by the delayed check to spot a later layout change.
   */
  private int lastRootHeight=0;

  private void deferredResize() {
    // Returning false makes this a one-shot timer, so the check runs once, 500 ms later; if root
    // grew from 300 to 340 pixels meanwhile, the resize is redone.
    Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
      @Override
      public boolean execute() {
        if (lastRootHeight!=root.getOffsetHeight()) {
          doResize();
        }
        return false;
      }
    },500);
  }

  /**
   * The dock panel is laid out first so textContainer has its final size, which is then copied in
   * pixels, e.g. a 400 by 120 container gives setSize("400px","120px").
   */
  private void doResize() {
    root.onResize();
    lastRootHeight=root.getOffsetHeight();
    query.setSize("" + textContainer.getOffsetWidth() + "px","" + textContainer.getOffsetHeight() + "px");
  }

  @Override
  public void onResize() {
    doResize();
    deferredResize();
  }
}
