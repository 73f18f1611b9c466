/*
 * A Guava EventBus named "kafkio" that also acts as the UndoManager. registerListener registers
 * the listener's subscriber methods, and postUndoRedoEvent sends each of them a new UndoRedoEvent.
 */
package ct.events;

import ct.undo.UndoManager;

/**
 * The application's Guava event bus; it carries the undo/redo notifications.
 */
public class EventBus extends com.google.common.eventbus.EventBus implements UndoManager {

    public EventBus() {
        super("kafkio");
    }

    @Override
    public void registerListener(Object listener) {
        register(listener);
    }

    @Override
    public void postUndoRedoEvent() {
        post(new UndoRedoEvent());
    }
}
