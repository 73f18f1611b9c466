/*
 * Flips a shared boolean property; whatever is bound to that property or listens on it reacts, as
 * the action holds no state of its own.
 */
package ct.action;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;

/**
 * Switches the tables between the compact and the normal row height.
 */
public final class ToggleCompactTablesAction extends ActionBase<ToggleCompactTablesAction> {

    private final BooleanProperty compactTables;

    public ToggleCompactTablesAction(Node owner, BooleanProperty compactTables) {
        super(owner);
        this.compactTables = compactTables;
    }

    @Override
    public void execute() {
        compactTables.set(!compactTables.get());
    }
}
