/*
 * Carries one command state change over a GWT event bus: which command ran, whether it ran first,
 * as undo or as redo, and whether it started, completed or failed. CommandManager fires these
 * around each asynchronous run.
 */
package com.selririx.themescape.client.command;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * All command actions are propagated though an event with multiple sub-states to track completion
 */
public class CommandEvent extends GwtEvent<CommandEvent.Handler> {
  public interface Handler extends EventHandler {
    void onCommand(CommandEvent event);
  }

  public static enum ExecType { FIRST, UNDO, REDO };
  public static enum State { STARTED, COMPLETED, FAILED };

  /**
   * Key under which handlers register; getAssociatedType returns it so the bus routes this event
   * to them.
   */
  public static GwtEvent.Type<CommandEvent.Handler> TYPE =
      new GwtEvent.Type<>();

  private AsyncCommand command;
  private ExecType type;
  private State state;
  private Throwable failure;

  public CommandEvent(AsyncCommand command, ExecType type, State state) {
    this.command = command;
    this.type = type;
    this.state = state;
  }

  /**
   * Always sets FAILED; the other constructor leaves failure null, so only events built here carry
   * a cause.
   */
  public CommandEvent(AsyncCommand command, ExecType type, Throwable failure) {
    this.command = command;
    this.type = type;
    this.state = State.FAILED;
    this.failure = failure;
  }

  @Override
  public GwtEvent.Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onCommand(this);
  }

  public AsyncCommand getCommand() {
    return command;
  }

  public State getState() {
    return state;
  }

  public Throwable getFailure() {
    return failure;
  }

  public ExecType getType() {
    return type;
  }
}
