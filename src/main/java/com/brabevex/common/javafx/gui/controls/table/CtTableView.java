/*
 * Makes a table view follow a shared compact switch. The constructor applies the switch's current
 * value and then reacts to each change through a weak listener. The nested factory only collects
 * the settings to pass to the constructor.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TableView;

/**
 * Table view that follows the compact setting of its TableSettings.
 */
public class CtTableView<T> extends TableView<T> {

    // Held here because the settings only keep a weak reference, so a closed table can be collected.
    private final ChangeListener<Boolean> compactListener = (o, old, compact) -> TableColumnHelper.setCompact(this, compact);

    /**
     * @param settings may be null, then the table stays in its normal size
     */
    public CtTableView(TableSettings settings) {
        if (settings != null) {
            // The listener fires only on changes, so the current value must be applied once here.
            TableColumnHelper.setCompact(this, settings.compactTables().get());
            settings.compactTables().addListener(new WeakChangeListener<>(compactListener));
        }
    }

    /**
     * Builds the constructor argument.
     */
    public static final class CtTableViewFactory {
        private TableSettings settings;

        public static CtTableViewFactory builder() {
            return new CtTableViewFactory();
        }

        public CtTableViewFactory withSettings(TableSettings settings) {
            this.settings = settings;
            return this;
        }

        /**
         * Returns the settings themselves, possibly null, as the constructor argument.
         */
        public TableSettings build() {
            return settings;
        }
    }
}
