package com.selririx.themescape.shared;

/**
 * Contract for storing remote-set cursor updates and later applying them to matching cursors.
 */
public interface CursorUpdater<T extends DTO> {

	public void putUpdates(RemoteSet<T>... cursors);

	public void putUpdates(Iterable<RemoteSet<T>> cursors);

	public void getUpdates(RemoteSet<T>... cursors);

	public void getUpdates(Iterable<RemoteSet<T>> cursors);

}
