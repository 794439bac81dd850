/*
 * Builds the rows of a cell table of groups, one call per row in index order. A parent group gets
 * a custom header row with an arrow image and its name; a child group gets the default row, then a
 * deferred command hides it while its parent is collapsed. Fields carry state between calls: the
 * id and row index of the "My Groups" header and whether a child of it has appeared, so a parent
 * must be built before its children. A message row follows the "My Groups" header, and a 16px
 * spacer row follows the last row of the page.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.builder.shared.TableCellBuilder;
import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;

class LastRowInsertingDefaultCellTableBuilder<T> extends DefaultCellTableBuilder<T> {

  interface Templates extends SafeHtmlTemplates {

    /**
     * The arrow image sits in an inline-table div whose tooltip is the group name. The name is
     * escaped into a span with the given style class.
     */
    @Template("<div style='display:inline-table;cursor:pointer;vertical-align:middle' title=\"{0}\">{1}</div><span class= '{3}'>{2}</span>")
    SafeHtml image(String title, SafeHtml image, SafeHtml name, String styleName);
  }

  /**
   * These static instances are created once through deferred binding and shared by every builder.
   */
  private static final Templates _templates = GWT.create(Templates.class);
  private static final Resources _res = GWT.create(Resources.class);
  private static final ImageResourceRenderer _renderer = new ImageResourceRenderer();
  private static final UIMessages _msg = GWT.create(UIMessages.class);

  /**
   * Must be set before any row is built, because buildRowImpl uses it without a null check.
   */
  GroupsGridColumnLayout _layout;
  /**
   * Read only inside the deferred command, so it must be set by the time that command runs.
   */
  HasValue<MapEntryDTO> _mapEntry;
  /**
   * Row index of the "My Groups" header; the deferred command hides the row element right after
   * it, which is the message row.
   */
  int msgRow = 0;
  /**
   * Zero means the "My Groups" header has not been seen yet, so the child test below stays false.
   */
  int myGroupParentId = 0;
  /**
   * Once set it stays true for the builder's lifetime.
   */
  boolean myGroupPresent = false;

  public LastRowInsertingDefaultCellTableBuilder(AbstractCellTable<T> cellTable) {
    super(cellTable);
  }

  public void setLayout(GroupsGridColumnLayout layout) {
    this._layout = layout;
  }

  public void setMapEntry(HasValue<MapEntryDTO> mapEntry) {
    this._mapEntry = mapEntry;
  }

  @Override
  public void buildRowImpl(T rowValue, final int absRowIndex) {
    final GroupDTO gp = (GroupDTO) rowValue;
    if (gp.getName().equalsIgnoreCase("My Groups")) {
      myGroupParentId = gp.getId();
      msgRow = absRowIndex;
    }
    if (gp.getParentId() == myGroupParentId && myGroupParentId != 0) {
      if (!(gp.getName().equalsIgnoreCase("My Groups"))) {
        myGroupPresent = true;
      }
    }
    // Every parent is registered as a header. "Topics" is put into the expansion list only the
    // first time, after which the flag is cleared.
    if (gp.isIsParent()) {
      _layout.getTreeManager().addToHeaderGroup(gp.getId());

      if (gp.getName().equalsIgnoreCase("Topics") && _layout.getTreeManager().isFirstExpandTopics()) {
        _layout.getTreeManager().addToExpansionList(gp.getId());
        _layout.getTreeManager().setFirstExpandTopics(Boolean.FALSE);
      }

      //Insert group row
      TableRowBuilder trb = startRow();
      TableCellBuilder tcb = trb.startTD();
      StringBuilder tdClasses = new StringBuilder(cellTable.getResources().style().cell());
      tdClasses.append(" ").append(_res.style().dataGridHighlightRow());
      tcb.className(tdClasses.toString());
      // Spans all but the last column, which takes the filler cell below; with 4 columns this cell
      // spans 3.
      tcb.colSpan(cellTable.getColumnCount() - 1);
      final ImageResource image;
      // The down arrow shows only when the tree is not fully collapsed and this group is expanded.
      if (!_layout.getTreeManager().allGroupsCollpsed() && _layout.getTreeManager().isGroupExpanded(gp.getId())) {
        image = _res.treeDown();
      } else {
        image = _res.treeRight();
      }
      tcb.html(_templates.image(gp.getName(), _renderer.render(image),
              SafeHtmlUtils.fromString(gp.getName()), _res.style().dataGridImgString()));
      tcb.endTD();

      TableCellBuilder tcb1 = trb.startTD();
      tcb1.className(_res.style().dataGridLastColumnRow());
      tcb1.colSpan(1);
      tcb1.html(SafeHtmlUtils.fromTrustedString("&nbsp;"));
      tcb1.end();

      trb.end();

      // Matched against the localized "My Groups" text.
      if (gp.getName().equalsIgnoreCase(_msg.myGroups())) {
        //Insert message row
        TableRowBuilder trbMsg = startRow();
        TableCellBuilder tcbMsg = trb.startTD();
        StringBuilder tdClassesMsg = new StringBuilder(cellTable.getResources().style().cell());
        tcbMsg.className(tdClassesMsg.toString());
        tcbMsg.colSpan(cellTable.getColumnCount() - 1);
        tcbMsg.html(SafeHtmlUtils.fromString(_msg.myGroupsMsg()));
        tcbMsg.endTD();

        TableCellBuilder tcbMsg1 = trb.startTD();
        tcbMsg1.colSpan(1);
        tcbMsg1.html(SafeHtmlUtils.fromTrustedString("&nbsp;"));
        tcbMsg1.end();

        trbMsg.end();
      }
    } else {
      super.buildRowImpl(rowValue, absRowIndex);
      // Runs after the current build finishes, when getRowElement can reach the rendered row.
      Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
        @Override
        public void execute() {
          // Applies only to child rows of an unpublished map entry.
          if (gp.getParentId() != 0 && !gp.isIsParent() && !_mapEntry.getValue().isPublished()) {
            if (!_layout.getTreeManager().isGroupExpanded(gp.getParentId())) {
              // The row is hidden with display none, not removed.
              cellTable.getRowElement(absRowIndex).getStyle().setDisplay(Style.Display.NONE);
            }
            // Only for map entry versions above 7 is the message row hidden, either when a child
            // of "My Groups" has been seen and this row belongs to it, or when "My Groups" is
            // collapsed.
            if (_mapEntry.getValue().getVersion() > 7) {
              if (gp.getParentId() == myGroupParentId && myGroupPresent || !_layout.getTreeManager().isGroupExpanded(myGroupParentId)) {
                cellTable.getRowElement(msgRow).getNextSiblingElement().getStyle().setDisplay(Style.Display.NONE);
              }
            }
          }
        }
      });
      // With 25 rows and a page size of 10, rows is 10, so the spacer follows row 9.
      int rows = Math.min(cellTable.getRowCount(), cellTable.getPageSize());
      if (absRowIndex == rows - 1) {
        TableRowBuilder row = this.startRow();
        TableCellBuilder td = row.startTD();
        td.attribute("height", "16px");
        td.endTD();
        row.end();
      }
    }
  }
}
