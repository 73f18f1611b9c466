/*
 * Holds table options as observable properties; CtTableView listens to compactTables to switch
 * between compact and normal size.
 */
package com.brabevex.common.javafx.gui.controls.table;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Settings shared by every CtTableView. The settings store keeps one instance.
 */
public class TableSettings {

    private final BooleanProperty compactTables = new SimpleBooleanProperty(this, "compactTables");

    public final BooleanProperty compactTables() {
        return compactTables;
    }
}
