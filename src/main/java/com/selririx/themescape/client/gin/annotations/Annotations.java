/*
 * Static factories that turn a SelectionMode or an int into instances of the Selection or Priority
 * binding annotations.
 */
package com.selririx.themescape.client.gin.annotations;

import com.selririx.themescape.client.selection.SelectionMode;

public class Annotations {
	
	public static Selection selection(SelectionMode value) {
		return new SelectionImpl(value);
	}
	
	public static Priority priority(int value) {
		return new PriorityImpl(value);
	}
	
}
