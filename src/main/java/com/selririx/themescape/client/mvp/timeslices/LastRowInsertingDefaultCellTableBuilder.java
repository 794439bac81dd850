package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.dom.builder.shared.TableRowBuilder;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;

/**
 * This builder adds a last row with a single empty cell of fixed height after
 * the last displayed row of the cellTable.
 */
class LastRowInsertingDefaultCellTableBuilder<T> extends DefaultCellTableBuilder<T> {

    /**
     *
     * @param cellTable the table that uses this builder
     */
    public LastRowInsertingDefaultCellTableBuilder(AbstractCellTable<T> cellTable) {
        super(cellTable);
    }

    @Override
    public void buildRowImpl(T rowValue, int absRowIndex) {
        super.buildRowImpl(rowValue, absRowIndex);

        // insert a fake last row to fill up the missing space if this is the real last row dynamically calculated
        int rows = Math.min(cellTable.getRowCount(), cellTable.getPageSize());
        if (absRowIndex == rows - 1) {
            TableRowBuilder row = startRow();
            row.startTD().attribute("height", "16px").endTD();
            row.end();
        }
    }
}
