/*
 * Builds the columns of a sortable group table for publishing: group name, a published flag,
 * document count, last-modified date and a narrow blank filler column, each under a resizable
 * header. build adds them in that order and registers a comparator for every sortable column on
 * the caller's ListHandler. It then hands the grid to the injected layout model, so the grid must
 * be a DataGrid or the cast fails after the columns were added. Cells come from SafeHtml
 * templates, so names and formatted dates are escaped before reaching the page.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.ImageResourceRenderer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.client.widget.ResizableHeader;
import com.selririx.themescape.shared.GroupDTO;

import java.util.Comparator;
import java.util.Date;

@Singleton
public class PublishGroupColumnLayout implements GridColumnLayout<GroupDTO>
{
	/**
	 * Locale-aware decimal format shared by every row; in an English locale a count of 1234 shows
	 * as "1,234".
	 */
	private static final NumberFormat		COUNT_FORMAT	= NumberFormat.getDecimalFormat();
	/**
	 * A non-breaking space used as the published cell's content for unpublished groups and as the
	 * filler column's header; the published column tests equality with it to decide whether a
	 * tooltip is needed.
	 */
	private static final SafeHtml			BLANK			= SafeHtmlUtils.fromSafeConstant("&nbsp;");

	/**
	 * In each template, String arguments are HTML-escaped while SafeHtml arguments are inserted as
	 * they are.
	 */
	private static Template					template		= GWT.create(Template.class);

	interface Template extends SafeHtmlTemplates
	{
		@Template("<div title='{1}'>{0}</div>")
		SafeHtml pubFlag(SafeHtml toHtml, String groupPublished);

		/**
		 * The name fills both the tooltip and the text, so a name cut off by the ellipsis can
		 * still be read in full on hover.
		 */
		@Template("<div title='{0}' style='white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
		SafeHtml groupLabel(String name);

		@Template("<div style='white-space: nowrap;'>{0}</div>")
		SafeHtml docCount(String count);

		@Template("<div style='white-space: nowrap;'>{0}</div>")
		SafeHtml date(String date);

	}

	private static ImageResourceRenderer	imageRenderer	= new ImageResourceRenderer();

	private final UIMessages				messages;
	private final Resources					resources;
	private final DTOCollection<GroupDTO>	groups;
	private final DateTimeFormat			objectTimeFormat;
	private final GridColumnLayoutModel		columnLayout;

	@Inject
	public PublishGroupColumnLayout(
			UIMessages messages,
			Resources resources,
			DTOCollection<GroupDTO> groups,
			@Named("pubgroups") GridColumnLayoutModel columnLayout,
			@Named("ObjectTimeFormat") DateTimeFormat objectTimeFormat)
	{
		this.messages = messages;
		this.resources = resources;
		this.groups = groups;
		this.objectTimeFormat = objectTimeFormat;
		this.columnLayout = columnLayout;
	}

	/**
	 * The layout model receives the grid only after all five columns exist.
	 */
	public void build(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		buildLayout(grid, sortHandler);
		columnLayout.attach((DataGrid) grid);
	}

	private void buildLayout(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		// One handler serves all columns: clicking a sortable header looks up the comparator
		// registered for that column and sorts the handler's list.
		grid.addColumnSortHandler(sortHandler);
		buildLabelColumn(grid, sortHandler);
		buildPubColumn(grid, sortHandler);
		buildCountColumn(grid, sortHandler);
		buildDateColumn(grid, sortHandler);
		buildEmptyColumn(grid);
	}

	private void buildLabelColumn(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		Column<GroupDTO, SafeHtml> labelColumn = new Column<GroupDTO, SafeHtml>(new SafeHtmlCell())
		{
			public SafeHtml getValue(GroupDTO group)
			{
				return template.groupLabel(group.getName());
			}
		};
		labelColumn.setSortable(true);
		sortHandler.setComparator(labelColumn, new Comparator<GroupDTO>()
		{
			public int compare(GroupDTO o1, GroupDTO o2)
			{
				// Case-sensitive, so with plain ASCII names every upper-case initial sorts before
				// any lower-case one, e.g. "Zeta" before "alpha".
				return o1.getName().compareTo(o2.getName());
			}
		});

		grid.addColumn(labelColumn, new ResizableHeader<GroupDTO>(SafeHtmlUtils.fromTrustedString(messages.groupTableName()), messages
				.commonResizeColumn(), grid, labelColumn, false));
		// Only this column has no fixed width; the others are set in em units.
		grid.setColumnWidth(labelColumn, "auto");
	}

	private void buildCountColumn(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		Column<GroupDTO, SafeHtml> countColumn = new Column<GroupDTO, SafeHtml>(new SafeHtmlCell())
		{
			public SafeHtml getValue(GroupDTO group)
			{
				return template.docCount(COUNT_FORMAT.format(group.getDocCount()));
			}
		};
		countColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		countColumn.setSortable(true);
		sortHandler.setComparator(countColumn, new Comparator<GroupDTO>()
		{
			public int compare(GroupDTO o1, GroupDTO o2)
			{
				// Ascending order puts groups with fewer documents first.
				return o1.getDocCount() - o2.getDocCount();
			}
		});

		grid.addColumn(countColumn, new ResizableHeader<GroupDTO>(SafeHtmlUtils.fromTrustedString(messages.groupTableDocs()), messages
				.commonResizeColumn(), grid, countColumn, false));
		grid.setColumnWidth(countColumn, 6, Style.Unit.EM);
	}

	private void buildPubColumn(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		Column<GroupDTO, SafeHtml> pubColumn = new Column<GroupDTO, SafeHtml>(new SafeHtmlCell())
		{
			public SafeHtml getValue(GroupDTO group)
			{
				// Published groups show the publishBig image; others get the blank space.
				SafeHtml pub = group.isPublished() ? imageRenderer.render(resources.publishBig()) : BLANK;
				// The tooltip is empty whenever the cell holds the blank, so only the image has
				// hover text.
				return template.pubFlag(pub, pub.equals(BLANK) ? "" : messages.groupPublished());
			}
		};
		pubColumn.setSortable(true);
		pubColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		sortHandler.setComparator(pubColumn, new Comparator<GroupDTO>()
		{
			public int compare(GroupDTO o1, GroupDTO o2)
			{
				// Unpublished counts as 0 and published as 1, so ascending order lists unpublished
				// groups first; ties fall back to a case-insensitive name order, unlike the name
				// column's case-sensitive one.
				int comp = (o1.isPublished() ? 1 : 0) - (o2.isPublished() ? 1 : 0);
				if (comp != 0)
				{
					return comp;
				}
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		grid.addColumn(pubColumn, new ResizableHeader<GroupDTO>(SafeHtmlUtils.fromTrustedString(messages.groupType()), messages
				.commonResizeColumn(), grid, pubColumn, false));
		grid.setColumnWidth(pubColumn, 6, Style.Unit.EM);
	}

	private void buildDateColumn(AbstractCellTable<GroupDTO> grid, ColumnSortEvent.ListHandler<GroupDTO> sortHandler)
	{
		Column<GroupDTO, SafeHtml> dateColumn = new Column<GroupDTO, SafeHtml>(new SafeHtmlCell())
		{
			public SafeHtml getValue(GroupDTO group)
			{
				// The timestamp is read as milliseconds since the epoch and shown in the injected
				// "ObjectTimeFormat" pattern.
				String date = objectTimeFormat.format(new Date(group.getModifiedTimestamp()));
				return template.date(date);
			}
		};
		// The first click on this header sorts newest first.
		dateColumn.setDefaultSortAscending(false);
		dateColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		dateColumn.setSortable(true);
		sortHandler.setComparator(dateColumn, new Comparator<GroupDTO>()
		{
			public int compare(GroupDTO o1, GroupDTO o2)
			{
				// The long difference is reduced to its sign rather than cast to int, which could
				// flip or zero it; for example a gap of 4294967296 ms would cast to 0.
				long comp = o1.getModifiedTimestamp() - o2.getModifiedTimestamp();
				if (comp != 0)
				{
					return comp < 0 ? -1 : 1;
				}
				return 0;
			}
		});
		grid.addColumn(dateColumn, new ResizableHeader<GroupDTO>(SafeHtmlUtils.fromTrustedString(messages.publishSliceDate()), messages
				.commonResizeColumn(), grid, dateColumn, false));
		grid.setColumnWidth(dateColumn, 11, Style.Unit.EM);
	}

	private void buildEmptyColumn(AbstractCellTable<GroupDTO> grid)
	{
		Column<GroupDTO, SafeHtml> emptyColumn = new Column<GroupDTO, SafeHtml>(new SafeHtmlCell())
		{
			public SafeHtml getValue(GroupDTO group)
			{
				// Null renders no content; this unsortable column only pads the table's right edge
				// by 2em.
				return null;
			}
		};
		grid.addColumn(emptyColumn, new ResizableHeader<GroupDTO>(BLANK, messages.commonResizeColumn(), grid, emptyColumn, false));
		grid.setColumnWidth(emptyColumn, 2, Style.Unit.EM);
	}
}
