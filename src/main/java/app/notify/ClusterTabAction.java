/*
 * A ControlsFX action that stores its handler again so a getter can return it, and carries a
 * public autoHide flag that is true until a caller clears it.
 */
package app.notify;

import java.util.function.Consumer;

import javafx.event.ActionEvent;

import lombok.Getter;

import org.controlsfx.control.action.Action;

public final class ClusterTabAction extends Action {

    @Getter
    private final Consumer<ActionEvent> eventHandler;
    public boolean autoHide = true;

    public ClusterTabAction(String name, Consumer<ActionEvent> eventHandler) {
        super(name, eventHandler);
        this.eventHandler = eventHandler;
    }
}
