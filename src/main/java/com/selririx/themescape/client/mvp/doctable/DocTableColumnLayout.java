/*
 * Builds the document grid's columns: a mark checkbox, a rank percentage, a colored dot with the
 * document title, and a date. build adds the four columns in that order and only then hands the
 * grid to the injected column layout model, so the model sees every column. Cell values are
 * recomputed on each render from shared objects: the color model supplies mark state and dot
 * colors, the top-ten page supplies ranks, and the current map entry supplies optional
 * secondary-title and date labels. Ticking a row or unticking the header writes back into the
 * color model.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safecss.shared.SafeStylesUtils;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.graphics.GraphicsUtils;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.client.widget.CustomCheckboxCell;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.client.widget.UncheckableCheckboxCell;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.MapEntryDTO;

import java.util.Date;

public class DocTableColumnLayout implements GridColumnLayout<DocumentDTO> {

	/**
	 * Multiplies by 100 and rounds to a whole percent with no decimals, e.g. 0.5 becomes 50%.
	 */
	private static final NumberFormat percentFormat = NumberFormat.getFormat("0%");

	/**
	 * Put in place of the dot when the color model has no fill color for a document.
	 */
	private static final SafeHtml BLANK = SafeHtmlUtils.fromSafeConstant("&nbsp;");
	private static final String FILL_CIRCLE = "&#9679;";
	private static final String STROKE_CIRCLE = "&#9675;";
	private static final String CROSS_MARK = "&#x00D7;";

	/**
	 * String arguments are HTML-escaped by the template mechanism, while SafeHtml and SafeStyles
	 * arguments are inserted as given. The dot variants stack a filled circle, an optional outline
	 * circle and an optional cross inside a relatively positioned div, and every span shares one
	 * class but takes its own color style.
	 */
	interface Template extends SafeHtmlTemplates {

		@Template("<div style='position:relative;'><span class='{0}' style='{1};'>" + FILL_CIRCLE
		        + "</span><span class='{0}' style='{2};'>" + STROKE_CIRCLE + "</span><span class='{0}' style='{3};'>"
		        + CROSS_MARK + "</span></div>")
		SafeHtml filledStrokedMarked(String className, SafeStyles fillStyle, SafeStyles borderStyle,
		        SafeStyles markStyle);

		@Template("<div style='position:relative;'><span class='{0}' style='{1};'>" + FILL_CIRCLE
		        + "</span><span class='{0}' style='{2};'>" + STROKE_CIRCLE + "</span></div>")
		SafeHtml filledStroked(String className, SafeStyles fillStyle, SafeStyles borderStyle);

		@Template("<div style='position:relative;'><span class='{0}' style='{1};'>" + FILL_CIRCLE
		        + "</span><span class='{0}' style='{2};'>" + CROSS_MARK + "</span></div>")
		SafeHtml filledMarked(String className, SafeStyles fillStyle, SafeStyles markStyle);

		@Template("<div style='position:relative;'><span class='{0}' style='{1};'>" + FILL_CIRCLE + "</span></div>")
		SafeHtml filled(String className, SafeStyles fillStyle);

		/**
		 * The title is both the tooltip and the visible text, kept on one line and cut with an
		 * ellipsis.
		 */
		@Template("<div title='{1}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}"
		        + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "{1}</div>")
		SafeHtml title(SafeHtml dot, String title);

		/**
		 * The second title goes on a new line after a break, while the tooltip shows only the
		 * first title.
		 */
		@Template("<div title='{1}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}"
		        + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "{1}<br/>{2}</div>")
		SafeHtml title(SafeHtml dot, String title, String title2);

		@Template("<div style='white-space: nowrap;'>{0}</div>")
		SafeHtml date(String text);
	}

	/**
	 * Implementation produced by GWT deferred binding, shared by all instances.
	 */
	private static Template template = GWT.create(Template.class);

	private final UIMessages messages;
	private final Resources resources;
	private final DateTimeFormat dtoDateFormat;
	private final DateTimeFormat dateFormat;
	private final ContentItemColorModel contentItemColorModel;
	private final TopTenPage topTenPage;
	private final Preferences prefs;
	private final HasValue<MapEntryDTO> mapEntry;
	private final GridColumnLayoutModel columnLayout;
	private final Parameters params;

	@Inject
	public DocTableColumnLayout(UIMessages messages,
	        Resources resources,
	        TopTenPage topTenPage,
	        Preferences prefs,
	        HasValue<MapEntryDTO> mapEntry,
	        @Named("doctable") GridColumnLayoutModel columnLayout,
	        @Named("doctable") ContentItemColorModel contentItemColorModel,
	        @Named("DTODocDateFormat") DateTimeFormat dtoDateFormat,
	        @Named("DocDateFormat") DateTimeFormat dateFormat, Parameters params) {
		this.messages = messages;
		this.resources = resources;
		this.topTenPage = topTenPage;
		this.dtoDateFormat = dtoDateFormat;
		this.dateFormat = dateFormat;
		this.contentItemColorModel = contentItemColorModel;
		this.prefs = prefs;
		this.mapEntry = mapEntry;
		this.columnLayout = columnLayout;
		this.params = params;
	}

	@Override
	public void build(AbstractCellTable<DocumentDTO> grid, ColumnSortEvent.ListHandler<DocumentDTO> sortHandler) {
		// Columns must exist before attach runs, so buildLayout comes first.
		buildLayout(grid);
		columnLayout.attach(grid);
	}

	private void buildLayout(AbstractCellTable<DocumentDTO> grid) {
		// The order of these calls fixes the left-to-right column order.
		buildCheckColumn(grid);
		buildRankColumn(grid);
		buildIdTitleColumn(grid);
		buildDateColumn(grid);
	}

	private void buildCheckColumn(AbstractCellTable<DocumentDTO> grid) {
		Column<DocumentDTO, Boolean> checkColumn = new Column<DocumentDTO, Boolean>(new CustomCheckboxCell()) {
			@Override
			public Boolean getValue(DocumentDTO object) {
				// Checkbox state is read from the color model on each render rather than kept in
				// the row object.
				return contentItemColorModel.isMarked(object.getId());
			}
		};

		// The header box shows as checked whenever the color model holds at least one marked id.
		Header<Boolean> header = new Header<Boolean>(new UncheckableCheckboxCell(true, true, messages.docTableChkBoxHeader())) {
			@Override
			public Boolean getValue() {
				return !contentItemColorModel.getMakedIds().isEmpty();
			}
		};
		header.setUpdater(new ValueUpdater<Boolean>() {
			@Override
			public void update(Boolean value) {
				// Only unticking acts, and it clears every mark; ticking the header changes
				// nothing here.
				if (value == false)
					contentItemColorModel.clearMarks();
			}
		});

		checkColumn.setFieldUpdater(new FieldUpdater<DocumentDTO, Boolean>() {
			@Override
			public void update(int index, DocumentDTO object, Boolean value) {
				// A row toggle writes straight to the color model, keyed by document id.
				contentItemColorModel.mark(object.getId(), value);
			}
		});

		header.setHeaderStyleNames(resources.style().chkBoxHeader());
		grid.addColumn(checkColumn, header);
		checkColumn.setSortable(false);
		checkColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		grid.setColumnWidth(checkColumn, 2, Style.Unit.EM);
	}

	private void buildRankColumn(AbstractCellTable<DocumentDTO> grid) {
		Column<DocumentDTO, String> rankColumn = new Column<DocumentDTO, String>(new TextCell()) {
			@Override
			public String getValue(DocumentDTO doc) {
				ContentItemDTO item = topTenPage.getItemById(doc.getId());
				// The rank is divided by 32767.0 before formatting, e.g. a rank of 16384 gives
				// about 0.50 and shows as 50%, and 32767 shows as 100%.
				return percentFormat.format(item.getRank() / 32767.0);
			}
		};
		// The first sort on this column is descending, so the highest rank comes first.
		rankColumn.setDefaultSortAscending(false);
		rankColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.addColumn(rankColumn, new ResizableHeader<DocumentDTO>(SafeHtmlUtils.fromTrustedString(messages.docTableRank()),
		        messages.commonResizeColumn(), grid, rankColumn, false));
		grid.setColumnWidth(rankColumn, 0, Style.Unit.EM);
		rankColumn.setSortable(true);
	}

	private void buildIdTitleColumn(AbstractCellTable<DocumentDTO> grid) {
		Column<DocumentDTO, SafeHtml> idTitleColumn = new Column<DocumentDTO, SafeHtml>(new SafeHtmlCell()) {
			@Override
			public SafeHtml getValue(DocumentDTO doc) {
				SafeHtmlBuilder shb = new SafeHtmlBuilder();
				// The dot template depends on fill, border and mark state: with no fill color the
				// cell gets BLANK; otherwise a border adds an outline and a mark adds a cross,
				// which gives four variants.
				Integer fillColor = contentItemColorModel.getFillColorCodeOf(doc.getId());
				SafeHtml dot = BLANK;
				if (fillColor != null) {
					SafeStyles cssFillColor = SafeStylesUtils.forTrustedColor(GraphicsUtils.toCssRgb(fillColor));
					Integer borderColor = contentItemColorModel.getBorderColorCodeOf(doc.getId());
					SafeStyles cssBorderColor = borderColor != null ? SafeStylesUtils.forTrustedColor(GraphicsUtils
					        .toCssRgb(borderColor)) : null;
					if (contentItemColorModel.isMarked(doc.getId())) {
						// The mark color comes from the user's current color scheme and is turned
						// into a CSS rgb string.
						Integer markColor = GraphicsUtils.toColor(prefs.getColorScheme().MARK_COLOR());
						SafeStyles cssMarkColor = SafeStylesUtils.forTrustedColor(GraphicsUtils.toCssRgb(markColor));
						if (cssBorderColor != null) {
							dot = template.filledStrokedMarked(resources.style().contentItemDot(), cssFillColor, cssBorderColor,
							        cssMarkColor);
						} else {
							dot = template.filledMarked(resources.style().contentItemDot(), cssFillColor, cssMarkColor);
						}
					} else {
						if (cssBorderColor != null) {
							dot = template.filledStroked(resources.style().contentItemDot(), cssFillColor, cssBorderColor);
						} else {
							dot = template.filled(resources.style().contentItemDot(), cssFillColor);
						}
					}
				}
				// A null guid shows the dot with an empty title and ignores the title fields.
				String guid = doc.getGuid();
				if (guid == null) {
					shb.append(template.title(dot, ""));
				} else if (doc.getTitle2() != null) {
					String title2 = doc.getTitle2();
					// When the current map entry names the secondary title, that name is put in
					// front, e.g. the name Label and title2 Value show as "Label: Value".
					if (mapEntry.getValue() != null) {
						String title2DisplayName = mapEntry.getValue().getSecondaryTitleDisplayName();
						if (title2DisplayName != null)
							title2 = title2DisplayName + ": " + title2;
					}
					shb.append(template.title(dot, doc.getTitle(), title2));
				} else {
					shb.append(template.title(dot, doc.getTitle()));
				}
				return shb.toSafeHtml();
			}
		};

		// The header switches to the docTableIdTitlePat message when doc_view_subst holds a
		// category pair whose value ContentUtils.isPat accepts; this is decided once, when the
		// column is built.
		String urlTemplate = params.get("doc_view_subst", null);

		String columnName = messages.docTableIdTitle();

		if (urlTemplate != null) {
			// The string is split on & into pairs and each pair on =, e.g. category=X&view=1 gives
			// [category, X] and [view, 1]. A piece without = has one element, so the inner loop
			// skips it, and break leaves only the inner loop after the header text is already set.
			String[] param = urlTemplate.split("&");
			for (String urlParam : param) {
				String[] paramValues = urlParam.split("=");
				for (int i = 0; i < paramValues.length - 1; i++) {
					String name = paramValues[0];
					String contentSet = paramValues[1];

					if ((contentSet != null) && name.equalsIgnoreCase("category") && ContentUtils.isPat(contentSet)) {
						columnName = messages.docTableIdTitlePat();
						break;
					}
				}
			}
		}

		// Titles sort ascending by default, unlike the rank and date columns.
		idTitleColumn.setDefaultSortAscending(true);
		idTitleColumn.setSortable(true);
		grid.addColumn(idTitleColumn, new ResizableHeader<DocumentDTO>(SafeHtmlUtils.fromTrustedString(columnName), messages.commonResizeColumn(),
		        grid, idTitleColumn, false));
		// Auto width, unlike the em widths of the other columns, lets the title column take the
		// remaining table width.
		grid.setColumnWidth(idTitleColumn, "auto");
	}

	private void buildDateColumn(AbstractCellTable<DocumentDTO> grid) {
		final Column<DocumentDTO, SafeHtml> dateColumn = new Column<DocumentDTO, SafeHtml>(new SafeHtmlCell()) {
			@Override
			public SafeHtml getValue(DocumentDTO doc) {
				// An id or date of 0 gives an empty cell. Otherwise the numeric date goes through
				// toYYYYMMDD, is parsed with the DTO format and is written out again with the
				// display format.
				if (doc.getId() != 0 && doc.getDate() != 0) {
					String dateStr = DocumentDTO.toYYYYMMDD(doc.getDate());
					Date date = dtoDateFormat.parse(dateStr);
					return template.date(dateFormat.format(date));
				}
				return template.date("");
			}
		};
		dateColumn.setDefaultSortAscending(false);
		dateColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		dateColumn.setSortable(true);
		String dateDisplayName = messages.docTableDate();
		// The shared default width is set first and replaced by 0 em only when the map entry has
		// no date label, so the column collapses unless such a label exists.
		grid.setColumnWidth(dateColumn, DocTable.DATE_COLUMN_WIDTH, Style.Unit.EM);
		if (mapEntry.getValue() != null && mapEntry.getValue().getDateDisplayName() != null) {
			// The label is escaped here because it is wrapped with fromTrustedString below.
			dateDisplayName = SafeHtmlUtils.htmlEscape(mapEntry.getValue().getDateDisplayName());
		} else {
			grid.setColumnWidth(dateColumn, 0, Style.Unit.EM);
		}
		// The header text follows the same map-entry check that chose the width.
		grid.addColumn(dateColumn, new ResizableHeader<DocumentDTO>(SafeHtmlUtils.fromTrustedString(dateDisplayName),
		        messages.commonResizeColumn(), grid, dateColumn, false));
	}

}
