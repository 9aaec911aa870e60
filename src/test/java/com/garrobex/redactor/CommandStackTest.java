/*
 * Checks that CommandStack keeps a history you can walk back and forth. Undo moves the newest
 * executed entry to the redo side and returns it, redo moves it back, and each returns false once
 * its side is empty.
 */
package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CommandStackTest {

  @Test
  public void undoAndRedoMoveThroughTheHistory() {
    CommandStack stack = new CommandStack();
    stack.execute("bar");
    stack.execute("circle");

    assertEquals("circle", stack.undo());
    assertEquals(Arrays.asList("bar"), stack.getExecuted());
    assertEquals(1, stack.getRedoCount());

    assertEquals("circle", stack.redo());
    assertEquals(false, stack.redo());
    assertEquals(2, stack.getUndoCount());

    stack.undo();
    stack.undo();
    assertEquals(false, stack.undo());
    assertEquals(0, stack.getExecuted().size());
  }

  @Test
  public void executeDiscardsWhatCouldBeRedoneAndClearEmptiesAll() {
    CommandStack stack = new CommandStack();
    stack.execute("bar");
    stack.execute("rectangle");
    stack.undo();
    // "rectangle" was undone just before this, so this execute drops it for good. The executed
    // list skips it and nothing is left to redo.
    stack.execute("circle");

    assertEquals(Arrays.asList("bar", "circle"), stack.getExecuted());
    assertEquals(0, stack.getRedoCount());

    // Clear empties both sides, so the undo count is 0 and redo has nothing to return.
    stack.clear();
    assertEquals(0, stack.getUndoCount());
    assertEquals(false, stack.redo());
  }
}
