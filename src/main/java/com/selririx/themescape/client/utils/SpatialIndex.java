package com.selririx.themescape.client.utils;

/**
 * An interface to show spatial features of an item container.
 * 
 * @param <T> The item type to hold in this container.
 */
public interface SpatialIndex<T> extends Iterable<SpatialIndex.SpatialItem<T>> {
	/**
	 * A wrapper for an item with spatial coordinates.
	 * 
	 * @param <T> the item type.
	 */
	public interface SpatialItem<T> {
		/**
		 * Returns the wrapped item. getX and getY return the coordinates it was added with, and
		 * all finder methods compare in that integer space.
		 */
		T get();
		int getX();
		int getY();
	}
	
	/**
	 * @return Size, items in the container. 
	 */
	int size();
	
	/**
	 * Clear everything.
	 */
	void clear();
	
	/**
	 * Add an item to the container with spatial coordinates.
	 * 
	 * @param x x axis
	 * @param y y axis
	 * @param item the item to add
	 */
	void add(int x, int y, T item);
	
	/**
	 * Build the container for use after adding the items.
	 */
	void build();
	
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
	SpatialItem<T> findNearest(int x, int y, int xRadius, int yRadius);

	/**
	 * Find nearest item on the left of x and y location.
	 * 
	 * @param x
	 * @param y
	 * @return The indexed item correlated to coordinates or null if none found to the left.
	 */
	SpatialItem<T> findNearestLeft(int x, int y, double xyAspectRatio);
	
	/**
	 * Find nearest item on the right of x and y location.
	 * 
	 * @param x
	 * @param y
	 * @return The indexed item correlated to coordinates or null if none found to the right.
	 */
	SpatialItem<T> findNearestRight(int x, int y, double xyAspectRatio);
	
	/**
	 * Find nearest item above x and y location.
	 * 
	 * @param x
	 * @param y
	 * @return The indexed item correlated to coordinates or null if none found above.
	 */
	SpatialItem<T> findNearestAbove(int x, int y, double xyAspectRatio);
	
	/**
	 * Find nearest item below x and y location.
	 * 
	 * @param x
	 * @param y
	 * @return The indexed item correlated to coordinates or null if none found below.
	 */
	SpatialItem<T> findNearestBelow(int x, int y, double xyAspectRatio);
}
