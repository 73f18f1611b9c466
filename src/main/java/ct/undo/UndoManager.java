/*
 * Listeners register once, and postUndoRedoEvent pushes an UndoRedoEvent to all of them.
 */
package ct.undo;

/**
 * Undo/redo notifications: listeners with {@code @Subscribe} methods hear the undo/redo state of
 * the selected view.
 */
public interface UndoManager {

    void registerListener(Object listener);

    /** Tells the listeners to take up the undo/redo state anew, e.g. after a tab switch. */
    void postUndoRedoEvent();

    /**
     * Has no fields: the event's type alone is the signal.
     */
    record UndoRedoEvent() {
    }
}
