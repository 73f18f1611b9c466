/*
 * Base of the menu and toolbar commands: subclasses implement execute, and toHandler turns an
 * action into an event handler bound to a node. The owner node is shared state that createAction
 * may replace, and getOwnerWindow is derived from it on each call. The self type T lets
 * createAction return the subclass.
 */
package ct.action;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Window;

/**
 * A command bound to the node it acts for. Menus and toolbars enable it while {@link #executable}
 * holds (true unless a subclass says otherwise).
 */
public abstract class ActionBase<T extends ActionBase<T>> {

    /**
     * Read when the event fires, not when the handler is made, so changing it later takes effect
     * at once.
     */
    protected final BooleanProperty executable = new SimpleBooleanProperty(true);
    /** A label of the action's own; when bound, menus and toolbars show it in place of their text. */
    protected final StringProperty text = new SimpleStringProperty();

    /**
     * Not final: createAction and toHandler replace it.
     */
    private Node owner;

    protected ActionBase(Node owner) {
        this.owner = owner;
    }

    public abstract void execute();

    public final void setExecutable(boolean value) {
        executable.set(value);
    }

    public final StringProperty textProperty() {
        return text;
    }

    public final ObservableBooleanValue executableProperty() {
        return executable;
    }

    public final Node getOwner() {
        return owner;
    }

    /**
     * getNode, getOwnerNode and getParentNode all return the same owner.
     */
    public final Node getNode() {
        return getOwner();
    }

    public final Node getOwnerNode() {
        return getOwner();
    }

    public final Node getParentNode() {
        return getOwner();
    }

    public final Window getOwnerWindow() {
        return ButtonFactory.getWindow(owner);
    }

    /** Attaches this action to the given node and returns it. */
    @SuppressWarnings("unchecked")
    public final T createAction(Node owner) {
        this.owner = owner;
        // The cast holds as long as a subclass passes itself as T, as the subclasses shown do.
        return (T) this;
    }

    /** Attaches this action to the given node; the handler runs it while it is executable. */
    public final EventHandler<ActionEvent> toHandler(Node owner) {
        createAction(owner);
        return event -> {
            if (executable.get()) {
                execute();
            }
        };
    }
}
