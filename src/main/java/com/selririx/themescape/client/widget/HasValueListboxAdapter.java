/*
 * Presents a list box's selected index as an Integer value.
 */
package com.selririx.themescape.client.widget;

import com.google.gwt.user.client.ui.ListBox;

public class HasValueListboxAdapter extends HasValueAdapter<Integer> {

    private ListBox listBox;

    public HasValueListboxAdapter(ListBox listBox) {
        super();
        this.listBox = listBox;
    }

    @Override
    public Integer getValue() {
        // Yields -1 when no item is selected.
        return listBox.getSelectedIndex();
    }

    @Override
    public void setValue(Integer value) {
        // A null value fails when it is unboxed to int.
        listBox.setSelectedIndex(value);
    }

}
