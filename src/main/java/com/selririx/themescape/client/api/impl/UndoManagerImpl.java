/*
 * Exported UndoManager API as a thin facade over the injected CommandManager. Queries, undo and
 * redo are passed straight through. setStateHandler ties a single callback to CommandEvents on the
 * shared event bus.
 */
package com.selririx.themescape.client.api.impl;

import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.selririx.themescape.client.api.StateCallback;
import com.selririx.themescape.client.api.UndoManager;
import com.selririx.themescape.client.command.CommandEvent;
import com.selririx.themescape.client.command.CommandManager;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

/**
 * Implements the UndoManager interface.
 */
@Export("UndoManager")
@ExportPackage("")
public class UndoManagerImpl implements UndoManager {

    private final CommandManager cmdManager;
    private final EventBus eventBus;
    /**
     * Null until setStateHandler is first called. After that, it holds the only registration this
     * class keeps.
     */
    private HandlerRegistration stateHandlerRegistration;

    @NoExport
    @Inject
    public UndoManagerImpl(CommandManager cmdManager, EventBus eventBus) {
        this.cmdManager = cmdManager;
        this.eventBus = eventBus;
    }

    public boolean hasUndo() {
        return cmdManager.hasUndo();
    }

    /**
     * Pairs with hasUndo, naming the command that undo would reverse.
     */
    public String getUndoableCommandName() {
        return cmdManager.getUndoableName();
    }

    public void undo() {
        // Passes null to the command manager, so undo returns without a completion callback to the
        // caller.
        cmdManager.undo(null);
    }

    public boolean hasRedo() {
        return cmdManager.hasRedo();
    }

    public String getRedoableCommandName() {
        return cmdManager.getRedoableName();
    }

    public void redo() {
        // Like undo, passes null and gives the caller no completion callback.
        cmdManager.redo(null);
    }

    public boolean isBusy() {
        return cmdManager.isBusy();
    }

    /**
     * Fires for every CommandEvent, not only undo and redo. Each call replaces the handler set by
     * the previous call.
     */
    public void setStateHandler(final StateCallback callback) {
        if (stateHandlerRegistration != null) {
            stateHandlerRegistration.removeHandler();
        }
        stateHandlerRegistration = eventBus.addHandler(CommandEvent.TYPE, new CommandEvent.Handler() {

            public void onCommand(CommandEvent event) {
                callback.onStateChanged();
            }
        });
    }
}
