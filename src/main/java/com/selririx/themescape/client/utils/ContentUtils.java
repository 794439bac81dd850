/*
 * Defines three content-type codes and checks a given string against each one, ignoring case.
 */
package com.selririx.themescape.client.utils;

public class ContentUtils {
	public static final String PATENT		= "PAT";
	public static final String LITERATURE	= "LIT";
	public static final String BUSINESS		= "BUS";

	/**
	 * Calls equalsIgnoreCase on the argument, so a null content throws NullPointerException
	 * instead of returning false; the same holds for isLit and isBus.
	 */
	public static boolean isPat(String content) {
		return content.equalsIgnoreCase(PATENT);
	}

	public static boolean isLit(String content) {
		return content.equalsIgnoreCase(LITERATURE);
	}

	public static boolean isBus(String content) {
		return content.equalsIgnoreCase(BUSINESS);
	}
}
