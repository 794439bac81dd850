package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

/**
 * Layout manager that allows to access and modify a subset of the UI layout.  
 * 
 *
 */
@Export
@ExportPackage("")
public interface LayoutManager extends Exportable {
	
	/**
	 * Each getter exposes the dock model of one part of the UI, starting with the root layout. The
	 * getters below cover the split, stack, document viewer, viewport, topics, summaries, groups,
	 * time slices and query areas. Each one returns a DockLayoutModel.
	 */
	DockLayoutModel getRoot();
	
	DockLayoutModel getSplit();
	
	DockLayoutModel getStack();
	
	DockLayoutModel getDocViewer();
	
	DockLayoutModel getDocSplit();
	
	DockLayoutModel getViewport();
	
	DockLayoutModel getTopics();
	
	DockLayoutModel getSelectionSummary();
	
	DockLayoutModel getDocumentSummary();
	
	DockLayoutModel getGroups();

	DockLayoutModel getTimeslices();
		
	DockLayoutModel getQuery();
	
	/**
	 * Create a new tool with the given title in the toolbar. 
	 * 
	 * @param title A clear text title for the button.
	 * 
	 * @return JS object representing the new tool.
	 */
	ToolButton addTool(String title);
	
	/**
	 * Create a new "pull down" tool with the given title in the toolbar.
	 * 
	 * @param title A clear text title for the button.
	 * 
	 * @return JS object representing the new tool.
	 */
	ToolButton addMenuButton(String title);
	
	/**
	 * Get one of the standard toolbar items.
	 * 	
	 * @param item The name of the standard tool.
	 * 
	 * @return JS object representing the tool.
	 */
	ToolButton getFeatureTool(String item);
	
	/**
	 * These are the column layouts for the UI's tables. They include the two tables used while
	 * setting up publishing. Each layout wraps one cell table.
	 */
	GridColumnLayoutModel getGroupsColumnLayout();
	
	GridColumnLayoutModel getTimeSlicesColumnLayout();

	GridColumnLayoutModel getTopicsColumnLayout();
	
	GridColumnLayoutModel getDocTableColumnLayout();
	
	GridColumnLayoutModel getDocSummaryColumnLayout();

	GridColumnLayoutModel getDocDetailsColumnLayout();
	
	GridColumnLayoutModel getPublishSetupGroupsColumnLayout();
	
	GridColumnLayoutModel getPublishSetupTimeSlicesColumnLayout();	
}
