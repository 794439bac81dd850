/*
 * A request for one page of a selection's results, given by a start index and a count and
 * optionally bounded by a coordinate window. Its result type answers with page ids plus a total
 * size. equals and hashCode cover the same four fields, so identical requests compare and hash
 * alike.
 */
package com.selririx.themescape.shared.rpc;

import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.shared.CoordBox;

public class QuerySelectionAction<T extends Selection> extends AbstractMapAction<QuerySelectionResult> {
	
	@SuppressWarnings("unused")
	QuerySelectionAction() {
		// required for deserialization
	};

	/**
	 * Values are stored as given, with no range check on startIndex or count.
	 */
	public QuerySelectionAction(int startIndex, int count, T selection, CoordBox window) {
		this.startIndex = startIndex;
		this.count = count;
		this.selection = selection;
		this.window = window;
	}

	/**
	 * The window is left null, meaning none is given. equals still matches it against another null
	 * window.
	 */
	public QuerySelectionAction(int startIndex, int count, T selection) {
		this(startIndex, count, selection, null);
	}

	private T selection;
	private CoordBox window;
	private int startIndex;
	private int count;

	public T getSelection() {
		return selection;
	}

	public CoordBox getWindow() {
		return window;
	}

    public int getCount() {
        return count;
    }

    public int getStartIndex() {
        return startIndex;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QuerySelectionAction<?> other = (QuerySelectionAction<?>) obj;
        // The reference check first accepts both-null or same-object windows. Otherwise a null
        // window on this side fails, and a non-null one defers to CoordBox.equals.
        if (this.window != other.window && (this.window == null || !this.window.equals(other.window))) {
            return false;
        }
        if (this.selection != other.selection && (this.selection == null || !this.selection.equals(other.selection))) {
            return false;
        }
        if (this.startIndex != other.startIndex || this.count != other.count) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (this.window != null ? this.window.hashCode() : 0);
        hash = 29 * hash + (this.selection != null ? this.selection.hashCode() : 0);
        hash = 29 * hash + this.startIndex;
        // With a null window and selection, startIndex 0 and count 20, hash goes 7, 203, 5887,
        // 170723, then 4950987.
        hash = 29 * hash + this.count;
        return hash;
    }
}
