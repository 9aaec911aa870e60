/*
 * Keeps an undo/redo history of arbitrary command objects in one list. The position field marks
 * the last executed entry, and getUndoCount and getRedoCount split the list there. execute drops
 * any redoable tail before appending, undo returns the entry it steps back from, and redo returns
 * the entry it steps forward to.
 */
package com.garrobex.redactor;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandStack implements Iterable<Object> {
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Index of the last executed command; -1 means nothing is executed, and entries after it are
     * redoable.
     */
    private int position = -1;

    private boolean logging = false;

    public void execute(Object command) {
        discardRedoable();

        if (logging) {
            Log.d("CommandStack", "Execute: " + command);
        }

        items.add(command);
        position++;
    }

    public List<Object> getExecuted() {
        if (position == -1) {
            return new ArrayList<>();
        }

        return items.subList(0, position + 1);
    }

    public void clear() {
        items.clear();
        position = -1;
    }

    private void discardRedoable() {
        items.subList(position + 1, items.size()).clear();
    }

    public Object undo() {
        if (position < 0) {
            // Gives Boolean false rather than null when there is nothing left to undo.
            return false;
        }

        return items.get(position--);
    }

    public Object redo() {
        if (position < -1) {
            return false;
        }

        if (position >= items.size() - 1) {
            return false;
        }

        return items.get(++position);
    }

    public int getUndoCount() {
        return position + 1;
    }

    public int getRedoCount() {
        return items.size() - position - 1;
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }
}
