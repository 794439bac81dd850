/*
 * Checks CommandManager's undo and redo stacks, its busy guard and the STARTED, COMPLETED and
 * FAILED events it posts on the bus. Each test drives a Command whose execute and undo only store
 * the callback. The test therefore decides when and how each step ends by calling succeed or fail,
 * which makes the manager's in-progress state observable. Every CommandEvent is logged into events
 * as its name and state, and the tests compare that log with the expected order.
 */
package com.selririx.themescape.client.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.web.bindery.event.shared.SimpleEventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The undo and redo stacks behind the JavaScript UndoManager.
 */
public class CommandManagerTest {

    private final SimpleEventBus bus = new SimpleEventBus();
    private final CommandManager manager = new CommandManager(bus);
    private final List<String> events = new ArrayList<String>();

    {
        bus.addHandler(CommandEvent.TYPE, new CommandEvent.Handler() {
            @Override
            public void onCommand(CommandEvent event) {
                events.add(((Command) event.getCommand()).name + " " + event.getState());
            }
        });
    }

    /** A command that completes when told to. */
    private static class Command implements UndoableCommand {
        final String name;
        CommandCallback pending;

        Command(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public void execute(CommandCallback callback) {
            // Execute and undo both park the callback here, so the manager stays busy until
            // succeed or fail is called.
            pending = callback;
        }

        @Override
        public void undo(CommandCallback callback) {
            pending = callback;
        }

        /**
         * pending is cleared before calling back, so a callback that starts another step on the
         * same command can store a fresh callback.
         */
        void succeed() {
            CommandCallback callback = pending;
            pending = null;
            callback.onSuccess(null);
        }

        void fail() {
            CommandCallback callback = pending;
            pending = null;
            callback.onFailure(new Exception("save failed"));
        }
    }

    /** Records how a call ended. */
    private static class Outcome implements CommandCallback {
        String result;

        @Override
        public void onSuccess(Void ignored) {
            result = "ok";
        }

        @Override
        public void onFailure(Throwable reason) {
            result = reason.getMessage();
        }
    }

    @Test
    public void undoAndRedoMoveTheCommandBetweenTheStacksAndANewCommandDropsTheRedos() {
        Command a = new Command("a");
        manager.execute(a, null);
        // The command has not called back yet, so the manager still counts as busy.
        assertTrue(manager.isBusy());
        a.succeed();
        assertFalse(manager.isBusy());
        assertEquals("a", manager.getUndoableName());

        // A null callback is accepted for undo and redo as well as execute.
        manager.undo(null);
        a.succeed();
        assertFalse(manager.hasUndo());
        assertEquals("a", manager.getRedoableName());
        manager.redo(null);
        a.succeed();
        assertEquals("a", manager.getUndoableName());
        assertFalse(manager.hasRedo());

        manager.undo(null);
        a.succeed();
        Command b = new Command("b");
        // Executing b after undoing a empties the redo stack, so a can no longer be redone.
        manager.execute(b, null);
        b.succeed();
        assertEquals("b", manager.getUndoableName());
        assertNull(manager.getRedoableName());
        // Undo and redo post the same STARTED and COMPLETED pair as execute, so four rounds for a
        // come before b's pair.
        assertEquals("[a STARTED, a COMPLETED, a STARTED, a COMPLETED, a STARTED, a COMPLETED, a STARTED, a COMPLETED,"
                + " b STARTED, b COMPLETED]", events.toString());
    }

    @Test
    public void callsWhileACommandRunsOrWithEmptyStacksAreRejected() {
        Outcome outcome = new Outcome();
        // With both stacks empty, undo and redo fail at once through the callback and post no
        // event.
        manager.undo(outcome);
        assertEquals("No more undo steps available", outcome.result);
        manager.redo(outcome);
        assertEquals("No more redo steps available", outcome.result);

        Command a = new Command("a");
        manager.execute(a, null);
        // b is rejected while a is still pending, and b never posts an event.
        manager.execute(new Command("b"), outcome);
        assertEquals("Last execute/undo/redo is still in progress", outcome.result);
        a.succeed();
        assertEquals("[a STARTED, a COMPLETED]", events.toString());
    }

    @Test
    public void aFailedCommandLeavesNothingToUndoAndAFailedUndoNothingToRedo() {
        Command a = new Command("a");
        Outcome outcome = new Outcome();
        manager.execute(a, outcome);
        // A failed execute pushes nothing onto the undo stack and frees the manager.
        a.fail();
        assertEquals("save failed", outcome.result);
        assertFalse(manager.hasUndo());
        assertFalse(manager.isBusy());

        manager.execute(a, null);
        a.succeed();
        manager.undo(outcome);
        // A failed undo takes the command off the undo stack without putting it on redo, leaving
        // both stacks empty.
        a.fail();
        assertFalse(manager.hasUndo());
        assertFalse(manager.hasRedo());
        assertEquals("[a STARTED, a FAILED, a STARTED, a COMPLETED, a STARTED, a FAILED]", events.toString());
    }

    @Test
    public void aCommandStartedFromASuccessCallbackLandsAboveTheOneThatCalledBack() {
        final Command a = new Command("a"), b = new Command("b"), c = new Command("c");
        // The nested execute only passes if, by the time a's success callback runs, the manager is
        // no longer busy and a is already on the undo stack.
        manager.execute(a, new Outcome() {
            @Override
            public void onSuccess(Void ignored) {
                manager.execute(b, null);
                b.succeed();
            }
        });
        a.succeed();
        assertEquals("b", manager.getUndoableName());

        // b's undo callback undoes again, reaching a, so the redo stack ends with a on top of b.
        manager.undo(new Outcome() {
            @Override
            public void onSuccess(Void ignored) {
                manager.undo(null);
                a.succeed();
            }
        });
        b.succeed();
        assertEquals("a", manager.getRedoableName());

        // Redoing a and then executing c from its callback empties the redo stack, which still
        // held b.
        manager.redo(new Outcome() {
            @Override
            public void onSuccess(Void ignored) {
                manager.execute(c, null);
                c.succeed();
            }
        });
        a.succeed();
        assertEquals("c", manager.getUndoableName());
        assertFalse(manager.hasRedo());
    }
}
