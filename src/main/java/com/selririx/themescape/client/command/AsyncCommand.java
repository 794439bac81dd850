package com.selririx.themescape.client.command;

/**
 * All support async commands must be executed using the command manager to track progress. They may also be undoable.
 * An async command may generate only one event set (start, complete/fail)
 */
public interface AsyncCommand {
  /**
   * Ends by invoking the callback; CommandManager stays busy until it does.
   */
  void execute(CommandCallback callback);
}
