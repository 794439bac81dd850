/*
 * Defines fixed string tokens; each token equals its field name except main and vpsel.
 */
package com.selririx.themescape.client;

public class NameTokens {
	/**
	 * main and vpsel both hold the hyphenated value, so code comparing tokens cannot tell those
	 * two apart.
	 */
	public static final String main = "vp-sel",
			vpsel = "vp-sel",
			groups = "groups",
			grouplist = "grouplist",
			editgroup= "editgroup",
			timeslices = "timeslices",
			edittimeslice = "edittimeslice",
			doctable = "doctable",
			summary = "summary",			
			document = "document",
			query = "query",
			topics = "topics", 
			options = "options",
			publish = "publish",
			pubsetup = "pubsetup",
			pubgroups = "pubgroups",
			pubslices = "pubslices",
			snapshot = "snapshot",
			copy = "copy",
			export = "export",
			viewport = "viewport",
			
			selection = "selection",
			docfilter = "docfilter",
			docsplit = "docsplit";
}
