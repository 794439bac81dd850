package com.selririx.themescape.client.command;

/**
 * Redo calls execute again, so execute must also work after an undo.
 */
public interface UndoableCommand extends AsyncCommand {
  /** A user-visible name of the command */
  String name();

  /** Undo and next redo should be available after callback is complete */
  void undo(CommandCallback callback);
}
