/*
 * Table builder that renders each row in the default way and, after the last row on the page, adds
 * one extra row with a single 16px-high cell.
 */
package com.selririx.themescape.client.mvp.topics;

import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;

class LastRowInsertingDefaultCellTableBuilder<T> extends
		DefaultCellTableBuilder<T> {
	public LastRowInsertingDefaultCellTableBuilder(
			AbstractCellTable<T> cellTable) {
		super(cellTable);
	}

	@Override
	public void buildRowImpl(T rowValue, int absRowIndex) {
		super.buildRowImpl(rowValue, absRowIndex);

		// Append a spacer row after the last visible row.
		int rows = Math.min(cellTable.getRowCount(), cellTable.getPageSize());
		if (absRowIndex == rows - 1) {
			TableRowBuilder row = startRow();
			row.startTD().attribute("height", "16px").endTD();
			row.end();
		}
	}
}
