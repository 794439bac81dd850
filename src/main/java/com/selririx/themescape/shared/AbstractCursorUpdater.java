/*
 * Keeps one stored remote-set cursor per toString key. putUpdates fills the map, and getUpdates
 * copies the expiry and cursor info from a stored entry onto each matching cursor the caller
 * holds. Sets whose strings are equal share a slot, so a later put replaces the earlier one.
 */
package com.selririx.themescape.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCursorUpdater<T extends DTO> implements CursorUpdater<T>, IsSerializable {

	private Map<String, RemoteSet<T>> updates = new HashMap<String, RemoteSet<T>>();

	@Override
	public void putUpdates(RemoteSet<T>... cursors) {
		for (RemoteSet<T> cursor : cursors) {
			updates.put(cursor.toString(), cursor);
		}
	}

	@Override
	public void putUpdates(Iterable<RemoteSet<T>> cursors) {
		for (RemoteSet<T> cursor : cursors) {
			updates.put(cursor.toString(), cursor);
		}
	}

	@Override
	public void getUpdates(RemoteSet<T>... cursors) {
		for (RemoteSet<T> cursor : cursors) {
			RemoteSet<T> update = updates.get(cursor.toString());
			// A cursor with no stored entry is left untouched.
			if (update != null) copy(update, cursor);
		}
	}

	@Override
	public void getUpdates(Iterable<RemoteSet<T>> cursors) {
		for (RemoteSet<T> cursor : cursors) {
			RemoteSet<T> update = updates.get(cursor.toString());
			if (update != null) copy(update, cursor);
		}
	}

	private void copy(RemoteSet<T> from, RemoteSet<T> to) {
		to.setExpires(from.getExpires());
		CursorInfo ci = from.getCursorInfo();
		// The cursor info is copied even when it is null.
		to.setCursorInfo(ci);
		// The count changes only when the target is inexact and an exact total is known. For
		// example, an inexact target with an exact total of 40 gets count 40 and becomes exact.
		if (!to.isExact() && ci != null && ci.getExactTotalSize() != null) {
			to.setCount(ci.getExactTotalSize());
			to.setExact(true);
		}
	}

}
