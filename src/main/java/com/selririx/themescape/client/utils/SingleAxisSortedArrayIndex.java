package com.selririx.themescape.client.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * An array that sorts itself on the X axis.
 * 
 * Once filled up with items use build() to sort them and after that there can be no more changes (add items or remove).
 * After the items are in you can start searching for the nearest items.
 * 
 * For search functions providing an xyAspectRatio will skip the candidates that do not match that aspect ratio.
 * 
 * @param <T> The item type to hold in this array.
 */
public class SingleAxisSortedArrayIndex<T> implements SpatialIndex<T> {
	// Class to keep items with their coordinates.
	private static class SpatialItemImpl<T> implements SpatialIndex.SpatialItem<T>, Comparable<SpatialItemImpl<T>> {
		int x;
		int y;
		T item;
		
		SpatialItemImpl(int x, int y, T item) {
			this.x = x;
			this.y = y;
			this.item = item;
		}
		
		/**
		 * Orders by x only. Collections.sort is stable, so items with equal x keep their insertion
		 * order.
		 */
		@Override
		public int compareTo(SpatialItemImpl<T> o) {
			return x - o.x;
		}

		@Override
		public T get() { return item; }
		
		@Override
		public int getX() { return x; }
		
		@Override
		public int getY() { return y; }
	}
	
	private ArrayList<SpatialItemImpl<T>> array = new ArrayList<SpatialItemImpl<T>>();
	/**
	 * Starts true because an empty list is already sorted. Any add clears it until build() runs.
	 */
	private boolean built = true;
	
	@Override
	public Iterator<SpatialItem<T>> iterator() {
		// Read-only view: remove is refused so iteration cannot disturb the sorted order.
		return new Iterator<SpatialIndex.SpatialItem<T>>() {
			Iterator<SpatialItemImpl<T>> it = array.iterator();
			@Override
			public boolean hasNext() { return it.hasNext(); }
			@Override
			public SpatialItemImpl<T> next() { return it.next(); }
			@Override
			public void remove() { throw new UnsupportedOperationException(); }
		};
	}
	
	@Override
	public int size() { return array.size(); }
	
	@Override
	public void clear() { array.clear(); }
	
	@Override
	public void add(int x, int y, T item) {
		array.add(new SpatialItemImpl<T>(x, y, item));
		built = false;
	}
	
	/**
	 * Sort array to be able to search for nearest items.
	 * <br/>!!! IMPORTANT: Do not add anything after build() is executed. That will cause everything after that to fail !!!
	 */
	@Override
	public void build() {
		Collections.sort(array);
		built = true;
	}
	
	/**
	 * Find nearest item from x and y location (inside a rectangle with half sides of xRadius and yRadius).
	 * The distance is the Manhattan one: abs(dx)+abs(dy).
	 * 
	 * @param x Suspected point x.
	 * @param y Suspected point y.
	 * @param xRadius Positive and negative deviation from x. This is half the width of the rectangle to search in.
	 * @param yRadius Positive and negative deviation from y. This is half the height of the rectangle to search in.
	 * @return The indexed item correlated to coordinates or null if none found near.
	 */
	@Override
	public SpatialItem<T> findNearest(int x, int y, int xRadius, int yRadius) {
		if(!built) throw new IllegalStateException("Index not built");
		
		// The search starts at the left edge x-xRadius. A negative result is decoded to the
		// insertion point, the first item with larger x.
		SpatialItemImpl<T> ref = new SpatialItemImpl<T>(x-xRadius, y, null);
		
		int left = Collections.binarySearch(array, ref);	// Will most likely return -insertion point
		if(left < 0) left = -left-1;					// Skip unfinished matches to the left
		while(left > 0 && array.get(left-1).x >= ref.x) left--;
		
		SpatialItem<T> best = null;
		int bestDist = Integer.MAX_VALUE;
		for(int i = left; i < array.size(); i++) {
			SpatialItemImpl<T> entry = array.get(i);
			
			// The list is sorted by x, so everything past the right edge is outside the window.
			if(entry.x > x+xRadius) break;
			
			int yDist = Math.abs(entry.y-y);
			if(yDist > yRadius) continue;
			int xDist = Math.abs(entry.x-x);
			
			// The strict comparison keeps the first of equally distant items, which is the
			// leftmost one.
			if(yDist+xDist < bestDist) {
				bestDist = yDist+xDist;
				best = entry;
			}
		}
		
		return best;
	}
	
	@Override
	public SpatialItem<T> findNearestLeft(int x, int y, double xyAspectRatio) {
		return findNearestHorizontally(x, y, true, xyAspectRatio);
	}
	
	@Override
	public SpatialItem<T> findNearestRight(int x, int y, double xyAspectRatio) {
		return findNearestHorizontally(x, y, false, xyAspectRatio);
	}
	
	@Override
	public SpatialItem<T> findNearestBelow(int x, int y, double xyAspectRatio) {
		return findNearestVertically(x, y, false, xyAspectRatio);
	}
	
	@Override
	public SpatialItem<T> findNearestAbove(int x, int y, double xyAspectRatio) {
		return findNearestVertically(x, y, true, xyAspectRatio);
	}
	
	private SpatialItem<T> findNearestHorizontally(int x, int y, boolean left, double xyAspectRatio) {
		if(!built) throw new IllegalStateException("Index not built");
		
		SpatialItemImpl<T> ref = new SpatialItemImpl<T>(x, y, null);
		
		// binarySearch needs an item with exactly this x. The assert checks that only when
		// assertions are enabled.
		int pos = Collections.binarySearch(array, ref);
		assert(pos >= 0);
		
		SpatialItem<T> best = null;
		long bestSquareDist = Long.MAX_VALUE;
		ListIterator<SpatialItemImpl<T>> listIter = array.listIterator(pos);
		// Walking outward from pos in x order lets the loop stop once dx alone exceeds the best
		// distance.
		Iterator<SpatialItemImpl<T>> iter = left ? new ReverseListIterator<SpatialItemImpl<T>>(listIter) : listIter;
		while(iter.hasNext()) {
			SpatialItemImpl<T> entry = iter.next();
			if(entry.x == ref.x && entry.y == ref.y) continue;
			
			int dx = ref.x - entry.x;
			int dy = ref.y - entry.y;
			
			// Aspect filter: with ratio 2 an entry needs |dx| >= 2*|dy| to be considered.
			if(Math.abs(dy)*xyAspectRatio > Math.abs(dx)) continue;
			
			long minSquaredPossibleDist = dx * dx;
			if(minSquaredPossibleDist > bestSquareDist) break;
			
			int squareDist = dx*dx + dy*dy;
			
			if(squareDist < bestSquareDist) {
				bestSquareDist = squareDist;
				best = entry;
			}
		}
		
		return best;
	}
	
	private SpatialItem<T> findNearestVertically(int x, int y, boolean up, double xyAspectRatio) {
		if(!built) throw new IllegalStateException("Index not built");
		
		SpatialItemImpl<T> ref = new SpatialItemImpl<T>(x, y, null);
		
		int pos = Collections.binarySearch(array, ref);
		assert(pos >= 0);
		
		SpatialItem<T> best = null;
		int bestSquareDist = Integer.MAX_VALUE;
		// Merges a leftward and a rightward walk from pos, so entries are visited in order of
		// non-decreasing |dx|.
		Iterator<SpatialItemImpl<T>> leftIter = new ReverseListIterator<SpatialItemImpl<T>>(array.listIterator(pos));
		Iterator<SpatialItemImpl<T>> rightIter = array.listIterator(pos);
		
		SpatialItemImpl<T> left = null;
		SpatialItemImpl<T> right = null;

		int leftDist = Integer.MAX_VALUE;
		int rightDist = Integer.MAX_VALUE;
		
		if(leftIter.hasNext()) { left = leftIter.next(); leftDist = ref.x-left.x; }
		if(rightIter.hasNext()) { right = rightIter.next(); rightDist = right.x-ref.x; }
		
		SpatialItemImpl<T> next = leftDist < rightDist ? left : right;
		while(next != null) {
			SpatialItemImpl<T> current = next;
			
			// Advances the side that was just taken. Ties go to the right.
			if(leftDist < rightDist) {
				if(leftIter.hasNext()) { left = leftIter.next(); leftDist = ref.x-left.x; }
				else { left = null; leftDist = Integer.MAX_VALUE; }
			}
			else {
				if(rightIter.hasNext()) { right = rightIter.next(); rightDist = right.x-ref.x; }
				else { right = null; rightDist = Integer.MAX_VALUE; }
			}
			
			// Chosen before the filters below so that continue still moves the walk forward.
			next = leftDist < rightDist ? left : right;

			// The walk starts at some item with the query's x, which need not be the queried item
			// when several share that x, so the queried item is skipped wherever it comes up.
			if(current.x == ref.x && current.y == ref.y) continue;

			int dx = ref.x - current.x;
			int dy = ref.y - current.y;
			
			// up keeps entries whose y is not greater than the query y. An entry with equal y
			// passes in both directions.
			if((up && dy < 0) || (!up && dy > 0)) continue;
			
			// Cone filter: |dx| may be at most |dy| times the ratio.
			if(Math.abs(dx) > Math.abs(dy)*xyAspectRatio) continue;
			
			int minSquaredPossibleDist = xyAspectRatio > 1 ? dx * dx : 2 * dx * dx;		// Pythagoras: with a ratio up to 1, |dy| is at least |dx|.
			if(minSquaredPossibleDist > bestSquareDist) break;
			
			int squareDist = dx*dx + dy*dy;
			
			if(squareDist < bestSquareDist) {
				bestSquareDist = squareDist;
				best = current;
			}
		}
		
		return best;
	}
}
