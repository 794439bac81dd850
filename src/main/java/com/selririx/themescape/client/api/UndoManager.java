/*
 * Exposes undo and redo to JavaScript; each direction has an availability check, the name of its
 * command and an action, plus a busy flag and a change callback.
 */
package com.selririx.themescape.client.api;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.Exportable;

@Export
@ExportPackage("")
public interface UndoManager extends Exportable {
	
	boolean hasUndo();
	
	String getUndoableCommandName();
	
	void undo();
	
	boolean hasRedo();
	
	String getRedoableCommandName();
	
	void redo();
	
	boolean isBusy();
	
	void setStateHandler(StateCallback status);
}
