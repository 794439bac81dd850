/*
 * Builds the options popup: a tree whose selected item picks which page of a deck layout is shown,
 * with list boxes, checkboxes, sliders and text boxes on those pages. The constructor creates the
 * provided list boxes before binding the UiBinder template, then fills the tree, sets defaults and
 * wires handlers that keep preview images, enabled states and the dot count in step. A presenter
 * reaches the widgets only through the getters, which hand them out as click or value handles. The
 * dot count text box and the dot slider update each other, and the upper bound for both comes from
 * message constants chosen by the text in the content set box.
 */
package com.selririx.themescape.client.mvp.options;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DeckLayoutPanel;
import com.google.gwt.user.client.ui.DeckPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupViewImpl;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.client.widget.SliderBar;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.EnumSet;

@Singleton
public class OptionsView extends PopupViewImpl implements OptionsDisplay {

  /**
   * Static message instance used by the deferred dot page command and by getMaxLimitMsg and
   * getNoteMsg; the text box clamping in the constructor uses the injected messages instead.
   */
  private static UIMessages _message = GWT.create(UIMessages.class);
  /**
   * Shared by the slider change handler, which formats, and the text box value change handler,
   * which parses and formats, so text written by format is read back by parse with the same locale
   * rules.
   */
  NumberFormat fmt = NumberFormat.getDecimalFormat();
  /**
   * Only the key down handler writes this, and only the value 17; once Ctrl has been pressed, any
   * later key down with code 86 in the dot count box is cancelled.
   */
  int pressedKeyCode = 0;

  interface MyUiBinder extends UiBinder<Widget, OptionsView> {
  };

  /**
   * Binder that builds the widget tree from the template and fills every UiField except the
   * provided ones.
   */
  private static MyUiBinder uiBinder = GWT
      .create(MyUiBinder.class);

  @UiField
  Button apply;
  @UiField
  Button okButton;
  @UiField
  Button cancelButton;
  @UiField
  Image closeIcon;
  @UiField
  PopupPanel popup;
  /**
   * Provided fields must already hold an instance when createAndBindUi runs, because the template
   * uses the object in the field rather than creating one.
   */
  @UiField(provided = true)
  ValueListBox<ColorSchemeEnum> colorScheme;
  @UiField(provided = true)
  ValueListBox<GridResolutionEnum> gridResolution;
  @UiField
  Label maxLimitMsg;
  @UiField Label noteMsg;
  @UiField(provided = true)
  ValueListBox<LabelSizeEnum> peakLabelSize;
  @UiField(provided = true)
  ValueListBox<LabelSizeEnum> regionLabelSize;
  @UiField(provided = true)
  ValueListBox<LabelFontEnum> peakLabelFont;
  @UiField(provided = true)
  ValueListBox<LabelFontEnum> regionLabelFont;
  @UiField(provided = true)
  ValueListBox<GroupSelection.Operation> combinemode;
  @UiField
  CheckBox gridLines;
  @UiField
  CheckBox gridlabels;
  @UiField
  CheckBox showDocumentViewer;
  @UiField
  CheckBox showDocumentSummaryInTooltip;


  /**
   * Shows one child per ColorSchemeEnum value, picked by ordinal, so its children must be in the
   * enum's declaration order.
   */
  @UiField
  DeckPanel previewImage;
  /**
   * Indexed by GroupSelection.Operation ordinal in the same way as previewImage.
   */
  @UiField
  DeckPanel combineModeImage;
  @UiField
  SliderBar peakSlider;
  @UiField
  SliderBar regionSlider;
  @UiField
  SliderBar dotSlider;
  @UiField
  IntegerBox linesPerLabelSpinner;

  /**
   * Read, never edited, by this class to choose which dot limit and messages apply.
   */
  @UiField
  TextBox contentSet;
  @UiField
  TextBox numberOfDots;
  @UiField
  TextBox dotSize;

  /**
   * Holds seven pages, indexes 0 to 6, one per tree item in the order the selection handler maps
   * them.
   */
  @UiField
  DeckLayoutPanel layout;
  @UiField
  Tree tree;

  /**
   * Tree items are compared by identity in the selection handler, so these exact instances must be
   * the ones added to the tree.
   */
  private  final TreeItem itemGrid;
  private  final TreeItem itemColorScheme;
  private  final TreeItem itemMapLabels;
  private  final TreeItem aboutOptions;
  private  final TreeItem itemGroups;
  private  final TreeItem documents;
  private  final TreeItem itemDotSize;

  @Inject
  public OptionsView(UIMessages messages, Resources resource, EventBus eventBus,
      Renderer<GridResolutionEnum> gridResolutionRender,
      Renderer<ColorSchemeEnum> colorSchemeRender,
      Renderer<LabelSizeEnum> labelSizeRenderer,
      Renderer<LabelFontEnum> labelFontRenderer,
      Renderer<GroupSelection.Operation> combineSetsRenderer) {
    super(eventBus);

    // The list boxes are provided fields and are created here, before binding, each with its
    // injected renderer for the option text.
    gridResolution = new ValueListBox<GridResolutionEnum>(
        gridResolutionRender);
    colorScheme = new ValueListBox<ColorSchemeEnum>(colorSchemeRender);
    peakLabelSize = new ValueListBox<LabelSizeEnum>(labelSizeRenderer);
    regionLabelSize = new ValueListBox<LabelSizeEnum>(labelSizeRenderer);
    peakLabelFont = new ValueListBox<LabelFontEnum>(labelFontRenderer);
    regionLabelFont = new ValueListBox<LabelFontEnum>(labelFontRenderer);
    combinemode = new ValueListBox<GroupSelection.Operation>(
        combineSetsRenderer);

    // fromString escapes the message text, so any markup characters in it show as text.
    itemGrid = new TreeItem(SafeHtmlUtils.fromString(messages.optionsGrid()));
    itemColorScheme = new TreeItem(SafeHtmlUtils.fromString(messages.optionsAppearance()));
    itemMapLabels = new TreeItem(SafeHtmlUtils.fromString(messages.optionsMapLabels()));
    aboutOptions =  new TreeItem(SafeHtmlUtils.fromString(messages.aboutOptions()));
    itemGroups= new TreeItem(SafeHtmlUtils.fromString(messages.optionsGroups()));
    documents=  new TreeItem(SafeHtmlUtils.fromString(messages.optionsDocuments()));
    itemDotSize=  new TreeItem(SafeHtmlUtils.fromString(messages.optionsDotSize()));
    // Before this call the UiField widgets are null; every use of tree, layout, sliders and boxes
    // below depends on it having run.
    initWidget(uiBinder.createAndBindUi(this));

    // Adding order sets the order shown in the tree and matches deck indexes 0 to 6 in the
    // selection handler.
    tree.addItem(aboutOptions);
    tree.addItem(documents);
    tree.addItem(itemGroups);
    tree.addItem(itemColorScheme);
    tree.addItem(itemGrid);
    tree.addItem(itemMapLabels);
    tree.addItem(itemDotSize);

    // The value change handler is attached further down, so this fired event reaches no handler;
    // the preview is set by hand later.
    colorScheme.setValue(ColorSchemeEnum.HILLS, true);
    colorScheme.setAcceptableValues(EnumSet.allOf(ColorSchemeEnum.class));

    gridResolution.setValue(GridResolutionEnum.RESOLUTION_4X4, true);
    gridResolution.setAcceptableValues(EnumSet
        .allOf(GridResolutionEnum.class));

    peakLabelSize.setValue(LabelSizeEnum.LARGE, true);
    peakLabelSize.setAcceptableValues(EnumSet.allOf(LabelSizeEnum.class));

    regionLabelSize.setValue(LabelSizeEnum.MEDIUM, true);
    regionLabelSize.setAcceptableValues(EnumSet.allOf(LabelSizeEnum.class));

    peakLabelFont.setValue(LabelFontEnum.VERDANA, true);
    peakLabelFont.setAcceptableValues(EnumSet.allOf(LabelFontEnum.class));

    regionLabelFont.setValue(LabelFontEnum.VERDANA, true);
    regionLabelFont.setAcceptableValues(EnumSet.allOf(LabelFontEnum.class));

    combinemode.setValue(GroupSelection.Operation.UNION, true);
    combinemode
        .setAcceptableValues(EnumSet.allOf(GroupSelection.Operation.class));

    // Switches the preview deck to the child whose index equals the chosen scheme's ordinal and
    // records the change.
    final ValueChangeHandler<ColorSchemeEnum> handler = new ValueChangeHandler<ColorSchemeEnum>() {

      public void onValueChange(ValueChangeEvent<ColorSchemeEnum> event) {
        ColorSchemeEnum val = event.getValue();
        ThemescapeAnalytics.trackEvent("di-themescape-options", "appearance-color-scheme-changed");
        previewImage.showWidget(val.ordinal());
      }

    };

    colorScheme.addValueChangeHandler(handler);

    // Attached only to peakLabelSize; it records an event whose name ends with the chosen size's
    // toString.
    final ValueChangeHandler<LabelSizeEnum> labelSizeHandler = new ValueChangeHandler<LabelSizeEnum>() {

      public void onValueChange(ValueChangeEvent<LabelSizeEnum> event) {
        LabelSizeEnum val = event.getValue();
        ThemescapeAnalytics.trackEvent("di-themescape-options", "map-labels-size-" + val.toString());
      }

    };

    peakLabelSize.addValueChangeHandler(labelSizeHandler);

    // Matches the defaults: preview child 0 and the first deck page, with the about item selected
    // in the tree.
    previewImage.showWidget(0);
    layout.showWidget(0);
    tree.setSelectedItem(aboutOptions);
    // Maps the selected tree item to its deck page; an item that matches none leaves the current
    // page shown.
    tree.addSelectionHandler(new SelectionHandler<TreeItem>() {
      
      @Override
      public void onSelection(SelectionEvent<TreeItem> event) {
        if (tree.getSelectedItem() == aboutOptions) {
          layout.showWidget(0);
          
        } else if (tree.getSelectedItem() == documents) {
          layout.showWidget(1);

        } else if (tree.getSelectedItem() == itemGroups) {
          layout.showWidget(2);

        } else if (tree.getSelectedItem() == itemColorScheme) {
          layout.showWidget(3);

        } else if (tree.getSelectedItem() == itemGrid) {
          layout.showWidget(4);
          
        } else if (tree.getSelectedItem() == itemMapLabels) {
          layout.showWidget(5);
          // Deferred so the sliders redraw after this event returns and their page is shown,
          // letting them size to the visible layout.
          Scheduler.get().scheduleDeferred(new Command() {
            @Override
            public void execute() {
              peakSlider.redraw();
              regionSlider.redraw();      
            }
          });
        }else if (tree.getSelectedItem() == itemDotSize) {
          layout.showWidget(6);
          // Same deferral for the dot slider, then its maximum and two labels are set from the
          // content set text.
          Scheduler.get().scheduleDeferred(new Command() {
            @Override
            public void execute() {
              dotSlider.redraw();        
              // When the content set matches none of the three checks, the slider keeps its
              // previous maximum and the labels keep their text.
              if (ContentUtils.isPat(contentSet.getValue())) {
                // Double.parseDouble throws NumberFormatException if the limit message is not a
                // number.
                dotSlider.setMaxValue(Double.parseDouble(_message.PatMaxLimit()));
                maxLimitMsg.setText(getMaxLimitMsg("PAT"));
                noteMsg.setText(getNoteMsg("PAT"));
              } else if (ContentUtils.isLit(contentSet.getValue())) {
                dotSlider.setMaxValue(Double.parseDouble(_message.LitMaxLimit()));
                maxLimitMsg.setText(getMaxLimitMsg("LIT"));
                noteMsg.setText(getNoteMsg("LIT"));
              } else if (ContentUtils.isBus(contentSet.getValue())) {
                dotSlider.setMaxValue(Double.parseDouble(_message.BusMaxLimit()));
                maxLimitMsg.setText(getMaxLimitMsg("BUS"));
                noteMsg.setText(getNoteMsg("BUS"));
              }
        }
      });
        }
      }
    });

    // Clicking the close icon clicks the cancel button, so whatever handlers the presenter put on
    // cancel run for it too.
    closeIcon.addClickHandler(new ClickHandler () {

      @Override
      public void onClick(ClickEvent event) {
        cancelButton.click();

      }

    });

    gridLines.addClickHandler(new ClickHandler() {

      public void onClick(ClickEvent e) {
        // The grid labels box can only be changed while grid lines are checked; this runs on
        // click, not on setValue from code.
        boolean checked = ((CheckBox) e.getSource()).getValue();
        gridlabels.setEnabled(checked);
      }
    });
    combinemode.addValueChangeHandler(new ValueChangeHandler<GroupSelection.Operation>() {
      public void onValueChange(ValueChangeEvent<GroupSelection.Operation> event) {
        GroupSelection.Operation val = event.getValue();
        combineModeImage.showWidget(val.ordinal());
      }
    });

    // Writes the slider value into the text box through fmt, so a locale grouping separator may
    // appear in the text.
    dotSlider.addChangeHandler(new ChangeHandler() {

      @Override
      public void onChange(ChangeEvent event) {

        String formatted = fmt.format(dotSlider.getValue());
        numberOfDots.setValue(formatted);
      }
    });

    // Cancelling the browser context menu keeps its paste entry from being used in the dot count
    // box.
    numberOfDots.addDomHandler(new ContextMenuHandler() {

      @Override
      public void onContextMenu(ContextMenuEvent event) {
        event.preventDefault();
        event.stopPropagation();
      }
    }, ContextMenuEvent.getType());



    // only digits, backspace and enter are accepted; Ctrl and "v" are blocked
    numberOfDots.addKeyPressHandler(new KeyPressHandler() {

      @Override
      public void onKeyPress(KeyPressEvent event) {

        // Char code of the pressed key as a one-character string, tested against digits below.
        String c = String.valueOf(event.getCharCode());

        // Key codes 8 and 13 are let through alongside digits; every other key is cancelled, and
        // Ctrl or v are also stopped from reaching default handling and parents.
        if (!c.matches("[0-9]*") && event.getNativeEvent().getKeyCode() != 8
            && event.getNativeEvent().getKeyCode() != 13) {
          if ((event.getNativeEvent().getKeyCode() == 17 || c.equalsIgnoreCase("v"))) {
            event.preventDefault();
            event.stopPropagation();
            numberOfDots.cancelKey();
          } else {

            numberOfDots.cancelKey();
          }
        }
      }
    });

    // Catches Ctrl then V at key down, where key code 86 is seen, since the key press filter alone
    // works on characters.
    numberOfDots.addKeyDownHandler(new KeyDownHandler() {

      @Override
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == 17) {
          pressedKeyCode = 17;
        }

        if ((pressedKeyCode == 17 && event.getNativeKeyCode() == 86)) {
          event.preventDefault();
          event.stopPropagation();
          numberOfDots.cancelKey();
        }
      }
    });

    // Turns typed text into a clamped whole number and pushes it to the slider. Empty text counts
    // as 0. For example, if the chosen limit were 1000 and 1500 were typed, the box would be reset
    // to 1000 in fmt's format and the slider set to 1000; a negative result becomes 0.
    numberOfDots.addValueChangeHandler(new ValueChangeHandler() {

      @Override
      public void onValueChange(ValueChangeEvent event) {

        int val, enteredValue = 0;

        Double value = null;
        // fmt.parse throws NumberFormatException when the text cannot be read as a number.
        if (!numberOfDots.getValue().isEmpty()) {

          value = fmt.parse(numberOfDots.getValue());
          enteredValue = value.intValue();
        }

        // Unlike the deferred dot page command, this falls back to the Bus limit for any content
        // set that is neither Pat nor Lit.
        if(ContentUtils.isPat(contentSet.getValue())){
          val = Math.max(0, Math.min(enteredValue, Integer.parseInt(messages.PatMaxLimit())));
          numberOfDots.setValue(fmt.format(val));  
        }
        else if (ContentUtils.isLit(contentSet.getValue())) {
          val = Math.max(0, Math.min(enteredValue, Integer.parseInt(messages.LitMaxLimit())));
          numberOfDots.setValue(fmt.format(val));  
        } else {
          val = Math.max(0, Math.min(enteredValue, Integer.parseInt(messages.BusMaxLimit())));
          numberOfDots.setValue(fmt.format(val));  
        }

        // Reparses the text just written so the slider gets the clamped value, not the typed one.
        Double finalValue = fmt.parse(numberOfDots.getValue());
        dotSlider.setCurrentValue(finalValue.intValue());
      }
    });


    // Matches the UNION default set earlier, since that setValue fired before any handler was
    // attached.
    combineModeImage.showWidget(GroupSelection.Operation.UNION.ordinal());
  }

  @Override
  public void startProcessing() {
  }

  @Override
  public void stopProcessing() {
  }

  /**
   * Getters return widgets as narrow interfaces so the presenter can attach handlers and read or
   * set values without the concrete widget types.
   */
  @Override
  public HasClickHandlers getOkButton() {

    return okButton;
  }

  @Override
  public HasClickHandlers getCancelButton() {


    return cancelButton;
  }

  @Override
  public HasClickHandlers getApply() {
    return apply;  }

  @Override
  public HasValue<Boolean> getGridLines() {
    return gridLines;
  }

  @Override
  public HasValue<Boolean> getShowGridLabels() {
    return gridlabels;
  }

  @Override
  public HasValue<ColorSchemeEnum> getColorScheme() {
    return colorScheme;
  }

  @Override
  public HasValue<GroupSelection.Operation> getDefaultCombinationMode() {
    return combinemode;
  }

  @Override
  public HasValue<GridResolutionEnum> getGridResolution() {
    return gridResolution;
  }

  @Override
  public HasWidgets getPreviewImage() {
    return previewImage;
  }

  @Override
  public HasValue<Double> getPeakSlider() {
    return peakSlider;
  }

  @Override
  public HasValue<Double> getRegionSlider() {
    return regionSlider;
  }

  @Override
  public HasValue<Double> getDotSlider() {
    return dotSlider;
  }

  @Override
  public HasValue<LabelSizeEnum> getPeakLabelSize() {
    return peakLabelSize;
  }

  @Override
  public HasValue<LabelSizeEnum> getRegionLabelSize() {
    return regionLabelSize;
  }

  @Override
  public HasValue<Integer> getLinesPerLabel() {
    return (HasValue) linesPerLabelSpinner;
  }

  @Override
  public HasValue<LabelFontEnum> getPeakLabelFont() {
    return peakLabelFont;
  }

  @Override
  public HasValue<LabelFontEnum> getRegionLabelFont() {
    return regionLabelFont;
  }

  @Override
  public HasValue<Boolean> getShowDocumentViewer() {
    return showDocumentViewer;
  }

  @Override
  public HasValue<Boolean> getShowDocumentSummaryInTooltip() {
    return showDocumentSummaryInTooltip;
  }

  /**
   * Returns the spinner's raw text, which may be empty or not a number, rather than a parsed
   * Integer.
   */
  @Override
  public String getPeakLabelCount() {

    return linesPerLabelSpinner.getText();
  }

  @Override
  public HasValue<String> getNumberOfDots() {

    return numberOfDots;
  }

  @Override
  public HasValue<String> getContentSet() {

    return contentSet;
  }

  @Override
  public HasValue<String> getDotSize() {

    return dotSize;
  }

  /**
   * Builds the max-dots message from the comma form of the limit for the matching content set;
   * returns null if none matches.
   */
  public String getMaxLimitMsg(String contentSet) {
    String message = null;

    if (ContentUtils.isPat(contentSet)) {
      message = _message.optionsMaxDot(_message.PatMaxLimitComma());
    } else if (ContentUtils.isLit(contentSet)) {
      message = _message.optionsMaxDot(_message.LitMaxLimitComma());
    } else if (ContentUtils.isBus(contentSet)) {
      message = _message.optionsMaxDot(_message.BusMaxLimitComma());
    }
    return message;
  }

  /**
   * Pat is matched through ContentUtils, while Lit and Bus are matched by case-insensitive
   * comparison with the literal names; null is returned when nothing matches.
   */
  public String getNoteMsg(String contentSet) {
    String note = null;
    if (ContentUtils.isPat(contentSet)) {
        note = _message.optionsNote(_message.PatMaxLimitComma());
    } else if (contentSet.equalsIgnoreCase("LIT")) {
      note = _message.optionsNote(_message.LitMaxLimitComma());
    } else if (contentSet.equalsIgnoreCase("BUS")) {
      note = _message.optionsNote(_message.BusMaxLimitComma());
    }
    return note;
  }

}
