/*
 * Defines the group grid's columns and how each cell renders and sorts. build wires the sort
 * handler and a checkbox-driven selection model into the grid. It then adds the check, color,
 * label, count, published and filler columns in that order, and attaches the injected column
 * layout model, which it casts to DataGrid. Rendering and comparators read shared state: the
 * selection model, the group collection for parent lookups, the request's content parameter and
 * the header-row count kept by the tree manager. Parent rows render no checkbox or count and a
 * blank color cell.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safecss.shared.SafeStylesUtils;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.selection.GroupSelection.Operation;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.HidableCheckboxCell;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.shared.GroupDTO;

import java.util.Comparator;

/**
 * column layout for group grid.
 * 
 */
public class GroupsGridColumnLayout implements GridColumnLayout<GroupDTO> {

		/**
		 * SafeHtml templates used to render group entries in the grid.
		 */
		interface Template extends SafeHtmlTemplates {
			/**
			 * The group name fills both the visible text and its tooltip, and the type tooltip
			 * goes on the icon span. String arguments are escaped by the template, while the icon
			 * arrives as already-built HTML.
			 */
			@Template("<div style='text-transform: capitalize; white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>"
					+ "<span title='{2}'>{0}</span>&nbsp;"
					+ "<span title='{1}'>{1}</span></div>")
			SafeHtml groupLabel(SafeHtml iconHtml, String groupName, String groupTypeTooltip);

			@Template("<div style='white-space: nowrap;'>{0}</div>")
			SafeHtml docCount(String docCount);

			@Template("<div title='{1}'>{0}</div>")
			SafeHtml pubFlag(SafeHtml pubHtml, String pubTooltip);
			
			/**
			 * Draws a fill dot colored by the passed style, then a gray outline dot in the same
			 * class; the negative top margin shifts both up within the row.
			 */
			@Template("<div style='margin-top: -1em;'><span class='{0}' style='{1};'>{2}</span><span class='{0}' style='color:gray;'>{3}</span></div>")
			SafeHtml color(String dotClassName, SafeStyles style, SafeHtml fillDotHtml, SafeHtml strokeDotHtml);
			
			/**
			 * Custom-color variant that adds an eyedropper icon with tooltip {4} and element id
			 * {5}. The caller builds that id from a prefix and the group id, so each row's icon
			 * gets its own id.
			 */
			@Template("<div style='margin-top: -1em;'><span class='{0}' style='{1};line-height:40px;'>{2}</span><span class='{0}' style='color:gray;line-height:40px;'>{3}</span>&nbsp;<span id='{5}' class='fa fa-eyedropper' style= 'float:right;margin-right:8px;margin-top:14px;color:gray;' title='{4}'></span></div>")
			SafeHtml color(String dotClassName, SafeStyles style, SafeHtml fillDotHtml, SafeHtml strokeDotHtml, String tooltip, String id); //Custom color
		}

		// name the edit icon
		private static final String EDITICON = "editicon"; 
		
		/** template for cell rendering */
		private static Template template = GWT.create(Template.class);

		/** formatter for document count */
		private static final NumberFormat COUNT_FORMAT = NumberFormat
				.getDecimalFormat();

		/** filled dot in color column */
		private static final SafeHtml FILL_CIRCLE = SafeHtmlUtils
				.fromSafeConstant("&#9679;");

		/** outlined dot in color column */
		private static final SafeHtml STROKE_CIRCLE = SafeHtmlUtils
				.fromSafeConstant("&#9675;");

		/** check mark symbol */
		private static final SafeHtml CHECKMARK = SafeHtmlUtils
				.fromSafeConstant("&#x2713;");

		/** blank renders an empty html cell */
		private static final SafeHtml BLANK = SafeHtmlUtils
				.fromSafeConstant("&nbsp;");

		/**
		 * Image renderer to convert image resources to safehtml.
		 */
		private static ImageResourceRenderer imageRenderer = new ImageResourceRenderer();

		// All groups
		final private DTOCollection<GroupDTO> groups;

		// Request parameters
		final private Parameters params;

		/**
		 * Holds the rows currently shown; the header checkbox updater walks this list rather than
		 * the full groups collection.
		 */
		final private ListDataProvider<GroupDTO> dataProvider;

		/**
		 * Shared with the grid. Selection decides the check column's value, whether a color dot is
		 * drawn and the order in the color sort.
		 */
		private final DTOSelectionModel<GroupDTO> selectionModel;

		/**
		 * Attached to the grid only after every column has been added.
		 */
		final private GridColumnLayoutModel columnLayout;
		// Injected messages
		final private UIMessages messages;

		// Injected resources
		final private Resources resources;

		final private ColorScheme colorScheme;

		/**
		 * Supplies a per-group color index, which the color scheme turns into a named color string
		 * when the index is in range.
		 */
		final private ContentItemColorModel colorModel;
		
		/**
		 * Source of the header-row count that the select-all header subtracts from the group
		 * total.
		 */
		final private GroupTreeManager groupTreeManager;		
		
		/**
		 * Read at render time for the operation mode, which hides the header checkbox, and for the
		 * color checker, which switches custom colors on.
		 */
		final private GroupTableDisplay<GroupDTO> display;
		/**
		 * Constructor
		 */
		@Inject
		public GroupsGridColumnLayout(UIMessages messages,
				GroupTableDisplay<GroupDTO> display, Resources resources,
				Parameters params, DTOCollection<GroupDTO> groups,
				ListDataProvider<GroupDTO> dataProvider,
				DTOSelectionModel<GroupDTO> selectionModel,
				@Named("groups") GridColumnLayoutModel columnLayout,
				GroupTreeManager treeManager,
				ContentItemColorModel colorModle,
				ColorScheme colorScheme){
			this.messages = messages;
			this.resources = resources;
			this.groups = groups;
			this.params = params;
			this.dataProvider = dataProvider;
			this.selectionModel = selectionModel;
			this.colorScheme = colorScheme;
			this.colorModel = colorModle;
			this.display = display;
			this.columnLayout = columnLayout;
			this.groupTreeManager = treeManager;
		}

		/**
		 * Build the grid layout.
		 */
		@Override
		public void build(AbstractCellTable<GroupDTO> grid,
				ColumnSortEvent.ListHandler<GroupDTO> sortHandler) {

			// Build the layout
			buildLayout(grid, sortHandler);

			// attach the columnLayout widget
			columnLayout.attach((DataGrid) grid);
		}

		/**
		 * Build the grid layout
		 */
		@SuppressWarnings("rawtypes")
		private void buildLayout(AbstractCellTable<GroupDTO> grid,
				ColumnSortEvent.ListHandler<GroupDTO> sortHandler) {

			// Config the cell grid
			grid.addColumnSortHandler(sortHandler);
			// With the checkbox manager, clicks elsewhere in a row do not change selection; it is
			// toggled through the checkbox cell.
			grid.setSelectionModel(selectionModel,
					(CellPreviewEvent.Handler) DefaultSelectionEventManager
							.<GroupDTO> createCheckboxManager());

			// create columns
			buildCheckColumn(grid);
			// Columns are added left to right in this order, so the filler column ends up last,
			// after the auto-width label column.
			buildColorColumn(grid, sortHandler);
			buildLabelColumn(grid, sortHandler);
			buildCountColumn(grid, sortHandler);
			buildPubColumn(grid, sortHandler);
			buildEmptyColumn(grid);
		}

		/**
		 * Build the check column.
		 */
		private void buildCheckColumn(AbstractCellTable<GroupDTO> grid) {
			// Arguments are dependsOnSelection true and handlesSelection false: the cell redraws
			// when selection changes and leaves the toggling to the grid's checkbox manager.
			Column<GroupDTO, Boolean> checkColumn = new Column<GroupDTO, Boolean>(
					new CheckboxCell(true, false)) {
				@Override
				public Boolean getValue(GroupDTO object) {
					// For parent rows, do not override parent cell's rendering
					//by using null
					return object.isIsParent() ? null : selectionModel.isSelected(object);
				}
			};
			
			// Use a hidable check box.
			Header<Boolean> header = new Header<Boolean>(
					new HidableCheckboxCell(true, true)) {
				@Override
				public Boolean getValue() {
					/* get operation display  in Single mode will hide the header checkbox */
					if(display.getOperationValue().getValue() ==Operation.SINGLE )
					{
						return null;
					}
					
					// Checked only when something is selected and the selected count equals all
					// groups minus header rows. For example, 12 groups with 3 header ids needs
					// exactly 9 selected. An empty selection stays unchecked even if that
					// difference is zero.
					return !selectionModel.getSelectedSet().isEmpty()
					//Select All in group/topic mode count excludes header rows
							&& selectionModel.getSelectedSet().size() == groups.size()- groupTreeManager.getHeaderGroupCount(); 
				}
			};
			
			// Add check all/none functionality
			header.setUpdater(new ValueUpdater<Boolean>() {
				@Override
				public void update(Boolean value) {
					// Applies the header value to every row in the provider's list, parent rows
					// included; groups outside that list keep their current selection.
					for (GroupDTO group : dataProvider.getList()) {
						selectionModel.setSelected(group, value);
					}
				}
			});
			grid.addColumn(checkColumn, header);
			grid.setColumnWidth(checkColumn, 2.0, Unit.EM);
		}

		/**
		 * Build the group color column
		 */
		private void buildColorColumn(AbstractCellTable<GroupDTO> grid,
				final ListHandler<GroupDTO> sortHandler) {
			Column<GroupDTO, SafeHtml> colorColumn = new Column<GroupDTO, SafeHtml>(
					new SafeHtmlCell() {
						// Make the cell render every time the selection changes,
						// so the check boxes get updated.
						@Override
						public boolean dependsOnSelection() {
							return true;
						}
					}) {
				@Override
				public SafeHtml getValue(GroupDTO group) {
					// Don't render anything for parent rows in PAT tree
					// The children will render the color 
					// Also, don't render anything for unselected rows
					if(group.isIsParent() || !selectionModel.isSelected(group))
						return BLANK;
					
					SafeStyles fillRgb = null;
					String color = null;
					Integer present;
					SafeHtml colorDot = FILL_CIRCLE;
					SafeHtml background = STROKE_CIRCLE;
					StringBuilder idString = new StringBuilder();
					// With the checker on, the color is the group's own color string if non-empty.
					// Otherwise it is scheme key GROUP_COLOR plus the model index when that index
					// lies within the model's min and max, and else the temporary fill color. For
					// example, index 3 in range reads GROUP_COLOR3.
					if (display.getColorChecker().getValue()) {
						//Add custom color
						int colorId = colorModel.getGroupColor(group.getId());
						if(group.getGroupColor()!=null && !group.getGroupColor().isEmpty()){
							color = group.getGroupColor();
						}else {
							if (colorId >= ContentItemColorModel.MIN_COLOR_INDEX && colorId <= ContentItemColorModel.MAX_COLOR_INDEX) {
								color = colorScheme.getString("GROUP_COLOR"
										+ colorId);
							} else {
								color = colorScheme
										.getString("TEMPORARY_DOCUMENT_FILL_COLOR");
							}					
						}
						// Parses the color string and re-emits it as CSS rgb, so custom strings
						// and scheme strings reach the style in one form.
						present = GraphicsUtils.toColor(color);

						fillRgb = SafeStylesUtils.forTrustedColor(GraphicsUtils
								.toCssRgb(present));
						// The icon id is the EDITICON prefix followed by the group id, for example
						// editicon42.
						idString.append(EDITICON);
						idString.append(group.getId());

						return template.color(resources.style()
								.contentItemDot(), fillRgb, colorDot, background,
								messages.editColorTitle(), idString.toString());
					}else{
						// With the checker off, every selected row uses the temporary fill color
						// and gets no edit icon.
						color = colorScheme
								.getString("TEMPORARY_DOCUMENT_FILL_COLOR");
						present = GraphicsUtils.toColor(color);
						fillRgb = SafeStylesUtils.forTrustedColor(GraphicsUtils
								.toCssRgb(present));
						
						return template.color(resources.style()
								.contentItemDot(), fillRgb, colorDot, background);
					}
					
				}

			};
			
			colorColumn.setSortable(true);

			// Sorts by selection, and since Boolean false orders before true, unselected rows come
			// first in ascending order. Outside PAT content any two rows are compared. In PAT
			// content, rows are compared only when their parent lookups return the same object and
			// at least one has a nonzero parent id; otherwise they count as equal. Requires the
			// content parameter to be set, since its value is compared directly.
			sortHandler.setComparator(colorColumn, new Comparator<GroupDTO>() {
				@Override
				public int compare(GroupDTO o1, GroupDTO o2) {
					// For PAT content only rows under the same parent are
					// compared; all others are treated as equal
					if (((groups.getById(o1.getParentId()) == groups
							.getById(o2.getParentId()))
							&& (o1.getParentId() != 0 || o2.getParentId() != 0))
							|| !params.get("content", null).equalsIgnoreCase(
									"PAT")) {
						Boolean o1Sel = selectionModel.isSelected(o1);
						Boolean o2Sel = selectionModel.isSelected(o2);
						return o1Sel.compareTo(o2Sel);
					}
					return 0;
				}
			});

			// The header shows an image instead of text.
			SafeHtml imgheader= imageRenderer.render(resources.coloredGroupHeader());
			
			grid.addColumn(colorColumn, new ResizableHeader<GroupDTO>(imgheader,
					messages.commonResizeColumn(), grid, colorColumn, false));
			grid.setColumnWidth(colorColumn, 4.0, Unit.EM);
		}

		/**
		 * Build the group entry column
		 */
		private void buildLabelColumn(AbstractCellTable<GroupDTO> grid,
				final ListHandler<GroupDTO> sortHandler) {
			Column<GroupDTO, SafeHtml> labelColumn = new Column<GroupDTO, SafeHtml>(
					new SafeHtmlCell()) {
				@Override
				public SafeHtml getValue(GroupDTO group) {

					SafeHtml iconHtml;
					String groupTypeTooltip;

					// Render the group's icon and tool tip
					switch (group.getType()) {
					case TOPIC:
						iconHtml = imageRenderer
								.render(resources.topicGroup());
						groupTypeTooltip = messages.topicGroupType();
						break;
					case SEARCH:
						iconHtml = imageRenderer.render(resources
								.searchGroup());
						groupTypeTooltip = messages.searchGroupType();
						break;
					case SELECTION:
						iconHtml = imageRenderer.render(resources
								.selectionGroup());
						groupTypeTooltip = messages.selectionGroupType();
						break;
					default:
						assert false;
						iconHtml = BLANK;
						groupTypeTooltip = "";
						break;
					}
					return template.groupLabel(iconHtml, group.getName(), groupTypeTooltip);
				}
			};
			labelColumn.setSortable(true);

			// Sort by group name
			sortHandler.setComparator(labelColumn, new Comparator<GroupDTO>() {
				@Override
				public int compare(GroupDTO o1, GroupDTO o2) {
					// For PAT content only rows under the same parent are
					// compared; all others are treated as equal
					if (((groups.getById(o1.getParentId()) == groups
							.getById(o2.getParentId()))
							&& (o1.getParentId() != 0 || o2.getParentId() != 0))
							|| !params.get("content", null).equalsIgnoreCase(
									"PAT")) {
						// Names are compared ignoring case, so Alpha and alpha tie, under the same
						// PAT parent rule as the color sort.
						return o1.getName().compareToIgnoreCase(o2.getName());
					}
					return 0;
				}
			});

			grid.addColumn(labelColumn, new ResizableHeader<GroupDTO>(
					SafeHtmlUtils.fromTrustedString(messages.groupTableName()),
					messages.commonResizeColumn(), grid, labelColumn, false));
			
			// The label column takes the remaining width
			
			grid.setColumnWidth(labelColumn, "auto");
		}

		/**
		 * Build the doc count column
		 */
		private void buildCountColumn(AbstractCellTable<GroupDTO> grid,
				final ListHandler<GroupDTO> sortHandler) {
			Column<GroupDTO, SafeHtml> countColumn = new Column<GroupDTO, SafeHtml>(
					new SafeHtmlCell()) {
				@Override
				public SafeHtml getValue(final GroupDTO group) {
					// For parents, don't render the doc count
					return group.isIsParent() ? null:template.docCount(COUNT_FORMAT.format(group.getDocCount()));
				}
			};

			countColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);

			countColumn.setSortable(true);

			// Sort by document count
			sortHandler.setComparator(countColumn, new Comparator<GroupDTO>() {
				@Override
				public int compare(GroupDTO o1, GroupDTO o2) {
					// Rows under different parents are compared by their
					// parents' doc count
					if (groups.getById(o1.getParentId()) != groups
							.getById(o2.getParentId())) {
						// When the two parent lookups differ, each row with a nonzero parent id is
						// replaced by its parent, so children sort by their parent's count. For
						// example, a child under a parent with 50 documents against a top-level
						// group with 20 gives 50 - 20 = 30, a positive result. Rows whose lookups
						// match are compared on their own counts.
						o1 = (o1.getParentId() != 0 ? groups.getById(o1.getParentId()) : o1);
						o2 = (o2.getParentId() != 0 ? groups.getById(o2.getParentId()) : o2);
					}
					return o1.getDocCount() - o2.getDocCount();
				}

			});

			grid.addColumn(countColumn, new ResizableHeader<GroupDTO>(
					SafeHtmlUtils.fromTrustedString(messages.groupTableDocs()),
					messages.commonResizeColumn(), grid, countColumn, false));
			grid.setColumnWidth(countColumn, 4.0, Unit.EM);
		}

		/**
		 * Build the pub column
		 */
		private void buildPubColumn(AbstractCellTable<GroupDTO> grid,
				final ListHandler<GroupDTO> sortHandler) {
			Column<GroupDTO, SafeHtml> pubColumn = new Column<GroupDTO, SafeHtml>(
					new SafeHtmlCell()) {
				@Override
				public SafeHtml getValue(GroupDTO group) {
					// The tooltip is chosen by comparing the icon HTML with BLANK, so unpublished
					// rows get an empty tooltip.
					SafeHtml iconHtml = (group.isPublished()) ? imageRenderer
							.render(resources.publishBig()) : BLANK;
					return template
							.pubFlag(
									iconHtml,
									(!iconHtml.equals(BLANK) ? messages
											.groupPublished() : ""));
				}
			};
			pubColumn.setSortable(true);
			pubColumn
					.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

			// Sort by published flag, then by name
			sortHandler.setComparator(pubColumn, new Comparator<GroupDTO>() {
				@Override
				public int compare(GroupDTO o1, GroupDTO o2) {
					// For PAT content only rows under the same parent are
					// compared; all others are treated as equal
					if (((groups.getById(o1.getParentId()) == groups
							.getById(o2.getParentId()))
							&& (o1.getParentId() != 0 || o2.getParentId() != 0))
							|| !params.get("content", null).equalsIgnoreCase(
									"PAT")) {
						// Unpublished rows sort before published ones, and ties fall back to a
						// case-insensitive name order. The same PAT parent rule applies as in the
						// other sorts.
						int comp = Boolean.valueOf(o1.isPublished()).compareTo(
								Boolean.valueOf(o2.isPublished()));
						if (comp != 0)
							return comp;
						else
							return o1.getName().compareToIgnoreCase(o2.getName());
					}
					return 0;
				}
			});

			SafeHtml imgheader= imageRenderer.render(resources.publishBig());
			
			grid.addColumn(pubColumn, new ResizableHeader<GroupDTO>(
					imgheader,
					messages.commonResizeColumn(), grid, pubColumn, false));
			grid.setColumnWidth(pubColumn, 5.0, Unit.EM);
		}

		/**
		 * Build a column for the filler
		 */
		private void buildEmptyColumn(AbstractCellTable<GroupDTO> grid) {
			// Always renders nothing; its blank resizable header and 2em width give the grid a
			// trailing column after the auto-width label column.
			Column<GroupDTO, SafeHtml> emptyColumn = new Column<GroupDTO, SafeHtml>(
					new SafeHtmlCell()) {
				@Override
				public SafeHtml getValue(GroupDTO group) {
					return null;
				}
			};

			grid.addColumn(emptyColumn, new ResizableHeader<GroupDTO>(BLANK,
					messages.commonResizeColumn(), grid, emptyColumn, false));
			grid.setColumnWidth(emptyColumn, 2.0, Unit.EM);
		}
		
		/**
		 * Returns the same tree manager instance the select-all header reads its header-row count
		 * from.
		 */
		public GroupTreeManager getTreeManager(){
			return this.groupTreeManager;
		}
		
	}
