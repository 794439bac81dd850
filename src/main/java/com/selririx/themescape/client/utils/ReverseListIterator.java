package com.selririx.themescape.client.utils;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Walks a list backwards from the position of the given list iterator.
 */
public class ReverseListIterator<T> implements Iterator<T> {

	private final ListIterator<T> iterator;

	public ReverseListIterator(ListIterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasPrevious();
	}

	@Override
	public T next() {
		return iterator.previous();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
}
