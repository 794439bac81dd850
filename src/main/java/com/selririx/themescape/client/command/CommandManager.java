package com.selririx.themescape.client.command;

import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;

import java.util.LinkedList;

/**
 * This manages the stack of 'installed' commands and tracks execution of 'async' commands so that only one may be running
 * at any given time.
 *
 * All command state transition events are published to the event bus in the following order:
 *  'execute' command -> started, completed or failed
 *  'undo' -> started, completed or failed
 *  'redo' -> started, completed or failed
 * (e.g. CommandEvent.getState() to find out which). The CommandEvent contains the async command that was executed, and if it
 * was first executed, undo or redo (CommandEvent.getType())
 */
public class CommandManager {
  private final EventBus eventBus;
  /**
   * Each list's head is the top of its stack: addFirst, removeFirst and getFirst only.
   */
  private final LinkedList<UndoableCommand> undoStack = new LinkedList<>();
  private final LinkedList<UndoableCommand> redoStack = new LinkedList<>();

  /**
   * Set before a command starts and cleared only inside its callback, so a command that never
   * calls back leaves every later execute, undo and redo rejected.
   */
  private boolean busy = false;

  @Inject
  public CommandManager(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  /**
   * If another async command is pending, the callback is notified (if not null) and the command is not executed.
   * If this command was successfully executed, it is put on the top of the undo stack and the redo stack is flushed
   */
  public void execute(final UndoableCommand cmd, final CommandCallback callback) {
    // Checked only when assertions are enabled; the name is what getUndoableName and
    // getRedoableName return.
    assert cmd.name() != null : "Command must have a name";

    if (!ensureNotBusy(callback)) {
      return;
    }

    // Set before STARTED fires, so a handler that calls execute, undo or redo in response is
    // rejected.
    busy = true;
    final CommandEvent.ExecType type = CommandEvent.ExecType.FIRST;
    eventBus.fireEvent(new CommandEvent(cmd, type, CommandEvent.State.STARTED));

    cmd.execute(new CommandCallback() {
      @Override
      public void onFailure(Throwable reason) {
        // Cleared before the caller's callback runs, so that callback can start the next command.
        busy = false;
        if (callback != null) {
          callback.onFailure(reason);
        }

        eventBus.fireEvent(new CommandEvent(cmd, type, reason));
      }

      @Override
      public void onSuccess(Void result) {
        busy = false;
        // Pushed only on success; a failed execute leaves both stacks untouched. Any new action
        // empties the redo history. Pushed before the caller's callback, which may start the
        // next command.
        undoStack.addFirst(cmd);
        redoStack.clear();
        if (callback != null) {
          callback.onSuccess(result);
        }

        eventBus.fireEvent(new CommandEvent(cmd, type, CommandEvent.State.COMPLETED));
      }
    });
  }

  public boolean isBusy() {
    return busy;
  }

  public boolean hasUndo() {
    return !undoStack.isEmpty();
  }

  public boolean hasRedo() {
    return !redoStack.isEmpty();
  }

  /**
   * Null when there is nothing to undo.
   */
  public String getUndoableName() {
    String name = null;
    if (!undoStack.isEmpty()) {
      name = undoStack.getFirst().name();
    }
    return name;
  }

  public String getRedoableName() {
    String name = null;
    if (!redoStack.isEmpty()) {
      name = redoStack.getFirst().name();
    }
    return name;
  }

  public void undo(final CommandCallback callback) {
    if (!ensureNotBusy(callback)) {
      return;
    }
    if (!ensureHasUndo(callback)) {
      return;
    }
    // Popped before undo runs; if undo fails, the command is on neither stack afterwards.
    final UndoableCommand command = undoStack.removeFirst();

    // now 'undo' it
    busy = true;
    final CommandEvent.ExecType type = CommandEvent.ExecType.UNDO;
    eventBus.fireEvent(new CommandEvent(command, type, CommandEvent.State.STARTED));
    command.undo(new CommandCallback() {
      @Override
      public void onFailure(Throwable reason) {
        busy = false;
        // Here the FAILED event fires before the caller's callback, the reverse of execute and
        // redo.
        eventBus.fireEvent(new CommandEvent(command, type, reason));
        if (callback != null) {
          callback.onFailure(reason);
        }
      }

      @Override
      public void onSuccess(Void result) {
        busy = false;
        // The undone command moves to the redo stack only once undo succeeds.
        redoStack.addFirst(command);
        if (callback != null) {
          callback.onSuccess(result);
        }

        eventBus.fireEvent(new CommandEvent(command, type, CommandEvent.State.COMPLETED));
      }
    });
  }

  public void redo(final CommandCallback callback) {
    if (!ensureNotBusy(callback)) {
      return;
    }
    if (!ensureHasRedo(callback)) {
      return;
    }
    // Redo re-runs execute; on success it returns to the undo stack and the remaining redos are
    // kept.
    final UndoableCommand command = redoStack.removeFirst();

    busy = true;
    final CommandEvent.ExecType type = CommandEvent.ExecType.REDO;
    eventBus.fireEvent(new CommandEvent(command, type, CommandEvent.State.STARTED));
    command.execute(new CommandCallback() {
      @Override
      public void onFailure(Throwable reason) {
        busy = false;
        if (callback != null) {
          callback.onFailure(reason);
        }

        eventBus.fireEvent(new CommandEvent(command, type, reason));
      }

      @Override
      public void onSuccess(Void result) {
        busy = false;
        undoStack.addFirst(command);
        if (callback != null) {
          callback.onSuccess(result);
        }

        eventBus.fireEvent(new CommandEvent(command, type, CommandEvent.State.COMPLETED));
      }
    });
  }

  /**
   * A rejected call fires no events and reports failure synchronously, before returning false.
   */
  private boolean ensureNotBusy(CommandCallback callback) {
    if (busy) {
      if (callback != null) {
        callback.onFailure(new Exception("Last execute/undo/redo is still in progress"));
      }
      return false;
    }
    return true;
  }

  private boolean ensureHasUndo(CommandCallback callback) {
    if (undoStack.isEmpty()) {
      if (callback != null) {
        callback.onFailure(new Exception("No more undo steps available"));
      }
      return false;
    }
    return true;
  }

  private boolean ensureHasRedo(CommandCallback callback) {
    if (redoStack.isEmpty()) {
      if (callback != null) {
        callback.onFailure(new Exception("No more redo steps available"));
      }
      return false;
    }
    return true;
  }
}
